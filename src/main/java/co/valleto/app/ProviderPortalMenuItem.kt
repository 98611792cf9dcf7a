/*
 * Draws one provider portal menu row from the JSON record at an index. The title is picked by
 * engagement type, the subtitle shows the period and the formatted total, and the click handler is
 * enabled only when the record allows signing.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class ProviderPortalMenuItem(
    private val items: List<Any?>,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index] as JSONObject
        val isPayment = str(row, "engagementType") == "apprentice"
        val title = if (isPayment) "Revisar comprobante y firmar" else "Revisar pago y firmar"
        val subtitle = "${str(row, "periodStart")} al ${
            str(row, "periodEnd")
        } · ${money(row.optDouble("totalAmount"))}"
        ProviderPortalMenuRow(
            title = title,
            subtitle = subtitle,
            icon = Icons.Default.Draw,
            count = row.optInt("serviceCount"),
            enabled = row.optBoolean("canSign"),
            onClick = remember(model, isPayment, row) {
                ProviderPortalMenuClick(model, isPayment, row)
            },
        )
    }
}
