/*
 * Renders one agenda reservation as a column of texts and buttons. agendaRowItem wraps its row in
 * a one-item list and runs the lambda built by AgendaItemContent at index 0 in its own
 * LazyItemScope. The activate button writes its item into a shared MutableState. agendaRowItem
 * watches that state, clears it in a LaunchedEffect, then calls onActivate, which receives no row.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * One agenda row, as the Agenda list shows it for each reservation.
 */
@Composable
internal fun LazyItemScope.agendaRowItem(model: AppModel, row: JSONObject, city: String, onActivate: () -> Unit) {
    // Keyed on city, so a new city value yields a fresh state rather than keeping the old one.
    val cityState = remember(city) { mutableStateOf(city) }
    // The activate button stores the row here; the request is handed on to the screen, which asks
    // for confirmation.
    val activate = remember(row) { mutableStateOf<JSONObject?>(null) }
    // A non-null value means the button was pressed; the effect is keyed on that row object, so
    // each new request starts it once.
    activate.value?.let { requested ->
        LaunchedEffect(requested) {
            // Cleared first so a later press sets the value again and re-triggers the effect;
            // onActivate follows with no suspension in between.
            activate.value = null
            onActivate()
        }
    }
    // Invokes the returned lambda with this scope and index 0, the only entry of the one-item
    // list.
    AgendaItemContent(listOf(row), model, cityState, activate)(this, 0)
}

/**
 * Builds the item lambda once for a whole list. Each call casts items[index] to JSONObject, so a
 * non-object entry or an index outside the list throws.
 */
internal fun AgendaItemContent(
    items: List<*>,
    model: AppModel,
    city: MutableState<String>,
    activate: MutableState<JSONObject?>
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val item = items[index] as JSONObject
        Column(Modifier.fillMaxWidth()) {
            Text(
                agendaTime(item),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                str(item, "clientName").ifBlank { "Cliente sin nombre" },
                fontWeight = FontWeight.SemiBold
            )
            Text(str(item, "serviceName"))
            val statusLabel = str(item, "agendaStatusLabel")
            if (statusLabel.isNotBlank()) {
                Text(statusLabel, fontWeight = FontWeight.Medium)
            }
            Text(
                "${str(item, "branchName")} · ${str(item, "cabinName")}",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // optInt gives 0 for a missing or non-numeric id, so such rows read Reserva #0.
            Text(
                "Reserva #${item.optInt("id")} · POS #${item.optInt("posID")}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                str(item, "assignmentStatus"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Missing or empty providers show nothing; non-object entries give empty names, so
            // [{"name":"A"}, 3] reads "A, ".
            item.optJSONArray("providers")?.let { providers ->
                if (providers.length() > 0) {
                    Text(
                        (0 until providers.length()).joinToString(", ") { i ->
                            providers.optJSONObject(i)?.optString("name").orEmpty()
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            str(item, "notes").takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            if (item.optBoolean("canAssign")) {
                TextButton(
                    onClick = AgendaProvidersOpener(model, item, city),
                    content = assignProvidersButtonContent
                )
            }
            if (item.optBoolean("canControlCabin")) {
                val cabin = child(item, "cabin")
                // Enabled only while the cabin reports canActivate and the model is not busy;
                // otherwise the label still shows, disabled.
                TextButton(
                    onClick = AgendaActivateCabin(item, activate),
                    content = { AgendaCabinLabel(cabin) },
                    enabled = cabin.optBoolean("canActivate") && !model.busy
                )
                // The reason is shown only when the cabin can neither be activated nor is already
                // active.
                if (!cabin.optBoolean("canActivate") && !cabin.optBoolean("active")) {
                    Text(
                        str(cabin, "reason"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Unlike assign and activate, the "Ver mas" button is always shown, with no flag
            // checked.
            TextButton(
                onClick = AgendaDetailOpener(model, item, city),
                content = seeMoreButtonContent
            )
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
        }
    }
