package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * One assigned service: its name, client, branch and time, its state and its actions. started is
 * the service now running (an empty object when none runs): only that one can be finished, and a
 * pending service can start only while none runs. "Ver detalle" and "Terminar" open the detail
 * (Terminar marks it to finish); "Iniciar" starts the service and updates status.
 */
@Composable
internal fun ProviderServiceRow(
    row: JSONObject,
    model: AppModel,
    started: JSONObject,
    detail: MutableState<JSONObject?>,
    status: MutableState<JSONObject?>
) {
    val id = row.optInt("id")
    // The state is read from lifecycleState, falling back to state, as the provider count does.
    val done = row.str("lifecycleState", row.str("state")) in setOf("finished", "completed")
    val running = started.has("id") && started.optInt("id") == id
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(row.str("service").ifBlank { "Servicio #$id" }, fontWeight = FontWeight.Bold)
        listOf(row.str("clientName"), row.str("branchName"), row.str("startsAt").replace('T', ' ').take(16))
            .filter { it.isNotBlank() }
            .forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        StatusText(
            when {
                done -> "Terminado"
                running -> "En curso desde ${started.str("startedAt").replace('T', ' ').drop(11).take(5)}"
                else -> "Pendiente"
            }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(
                onClick = remember(row) { ProviderServiceDetailOpen(row, detail) },
                content = ComposableSingletonsProviderPortal.viewDetailButtonContent
            )
            if (running) {
                Button(
                    onClick = remember(row) { ProviderServiceFinish(row, detail) },
                    enabled = !model.busy,
                    content = ComposableSingletonsProviderPortal.finishButtonContent
                )
            } else if (!done) {
                Button(
                    onClick = remember(row) { ProviderServiceStart(model, row, status) },
                    enabled = !model.busy && !started.has("id"),
                    content = ComposableSingletonsProviderPortal.startButtonContent
                )
            }
        }
    }
}
