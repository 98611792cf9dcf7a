package co.valleto.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun InlineGift(model: AppModel, number: String) {
    // Keyed by number, so a new gift number starts again at null and shows the progress bar until
    // its lookup returns.
    var response by remember(number) { mutableStateOf<JSONObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(number) {
        // A result that is not a JSONObject fails the cast and is shown as a failed lookup.
        try { response = model.business("gift_lookup", obj("giftNumber" to number)) as JSONObject }
        catch (e: Exception) { failed = true }
    }
    // Copy the delegated state into a local so the null check can smart-cast it.
    val lookup = response
    if (lookup == null) {
        if (failed) Text("No se pudo consultar este bono.", style = MaterialTheme.typography.bodySmall)
        else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        return
    }
    val gift = lookup.child("gift"); val permissions = lookup.child("permissions")
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Bono ${gift.str("number")}", style = MaterialTheme.typography.titleSmall)
            StatusText(gift.str("status"))
            Text(gift.str("name")); Text("Para: ${gift.str("recipient")}"); KeyValue("Vence", gift.str("expires"))
            // Each action needs both the gift's own flag and the matching permission from the same
            // lookup.
            if (gift.optBoolean("canUse") && permissions.optBoolean("createReservations")) {
                TextButton(onClick = { model.createReservationsAction(gift) }) { Text("Reservar sesiones") }
            }
            if (!gift.optBoolean("isDeleted") && permissions.optBoolean("changeServices")) {
                TextButton(onClick = { model.changeServicesAction(gift) }) { Text("Cambiar servicios") }
            }
            TextButton(onClick = { model.giftOptionAction(gift) }) { Text("Opciones de cambio, uso y cancelación") }
            if (gift.optBoolean("canEdit") && permissions.optBoolean("createGifts")) {
                // Disabled while the model is busy, so repeated taps cannot start overlapping
                // edits.
                TextButton(enabled = !model.busy, onClick = { model.runTask { model.editGift(gift) } }) { Text("Editar bono") }
            }
        }
    }
}
