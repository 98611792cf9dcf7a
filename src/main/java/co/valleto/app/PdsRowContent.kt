/*
 * Builds the lazy-list item renderer for JSON PDS rows, drawing a column of fields for the entry
 * at each index and ending with a divider. Its only side effect is the removal button, which fills
 * caller-owned removal and reason states.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal fun PdsRowContent(
    items: List<JSONObject>,
    kind: String,
    removal: MutableState<JSONObject?>,
    reason: MutableState<String>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    Column(Modifier.padding(vertical = 10.dp)) {
        Text(item.str("provider"), style = MaterialTheme.typography.titleMedium)
        Text(item.str("service"))
        Text("${item.str("branch")} · ${item.str("date")}", style = MaterialTheme.typography.bodySmall)
        // optInt yields 0 for a missing or non-numeric id, so such rows show POS #0.
        Text("${item.str("code")} · POS #${item.optInt("posID")} · Reserva #${item.optInt("reservationID")}", style = MaterialTheme.typography.bodySmall)
        KeyValue("Base / pago", "${item.optDouble("base", 0.0).money()} / ${item.optDouble("amount", 0.0).money()}")
        // Inactive wins over paid: active false with paid true still reads Eliminado.
        StatusText(if (!item.optBoolean("active")) "Eliminado" else if (item.optBoolean("paid")) "Pagado" else "Pendiente")
        // Removal is offered only for the byProvider kind and rows flagged canRemove.
        if (kind == "byProvider" && item.optBoolean("canRemove")) {
            TextButton(
                onClick = { removal.value = item; reason.value = "Corrección por auditoría PDS" },
            ) { Text("Quitar de esta PDS") }
        }
        HorizontalDivider()
    }
}
