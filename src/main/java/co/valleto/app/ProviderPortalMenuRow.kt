package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import org.json.JSONObject

/**
 * A provider portal menu row: icon, title, a line under it and, when positive, a count badge. A
 * disabled row is dimmed and ignores taps.
 */
@Composable
internal fun ProviderPortalMenuRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    count: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        leadingContent = { Icon(icon, null) },
        trailingContent = { if (count > 0) Badge { Text("$count") } },
        modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else .5f).clickable(enabled = enabled, onClick = onClick)
    )
}

/**
 * Opens a closed period to review and sign: the payment receipt for apprentices (isPayment), the
 * payment otherwise. The page carries the period id and the row itself.
 */
internal class ProviderPortalMenuClick(
    private val model: AppModel,
    private val isPayment: Boolean,
    private val row: JSONObject,
) : () -> Unit {
    override fun invoke() {
        model.push(
            Page(
                "provider_period",
                if (isPayment) "Comprobante de pago" else "Pago del periodo",
                obj("periodID" to row.optInt("id"), "payment" to isPayment),
                row
            )
        )
    }
}
