package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.json.JSONObject

// Lists received payments for the chosen method; a tapped payment goes to [selection]
// when given, otherwise it is applied to the account at [pos] after confirmation.
@Composable
fun ReceivedPayments(model: AppModel, pos: Int, selection: ((JSONObject) -> Unit)? = null) {
    var open by remember { mutableStateOf(false) }
    var method by remember { mutableStateOf("bancolombia") }
    var query by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var chosen by remember { mutableStateOf<JSONObject?>(null) }
    var more by remember { mutableStateOf(false) }
    // Runs on first composition and on every change of method, so pages from one method are never
    // merged into another's list.
    LaunchedEffect(method) { items = emptyList(); more = false }
    fun load(fresh: Boolean) = model.runTask {
        model.security.run {
            val payload = JSONObject()
            // A fresh load sends an empty page_state; a continuation sends the last item's cursor,
            // or no page_state at all when that cursor is blank.
            if (fresh) payload.put("page_state", "")
            else items.lastOrNull()?.optString("cursor")?.takeIf { it.isNotBlank() }?.let { payload.put("page_state", it) }
            val result = model.api.discover(method, payload)
            val page = result.page(method, "$method-payments")
            // Fresh loads replace the list; continuations append to it.
            items = if (fresh) page.items else items + page.items
            // Only the presence of more_cursor is checked; the next request still takes its cursor
            // from the last loaded item.
            more = result.optString("more_cursor").isNotBlank()
            "Pagos recibidos cargados."
        }
    }
    ActionRow("Agregar pago recibido", Icons.Default.Payments) { open = !open }
    if (open) Column {
        Select("Medio", method, listOf("bancolombia" to "Bancolombia", "qr" to "Bre-b / QR", "datafono" to "Datafono")) { method = it }
        OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Buscar") })
        Button({ load(true) }, enabled = !model.busy) { Text("Consultar pagos recibidos") }
        // The search filters only pages already loaded, matching on label, amount and date
        // together.
        items.filter { matches("${it.str("label")} ${it.str("amount")} ${it.str("date")}", query) }.forEach { item -> ListItem(headlineContent = { Text(item.str("label")) }, supportingContent = { Text(item.str("date")) }, trailingContent = { Text(money(item.optDouble("amount", 0.0))) }, modifier = Modifier.clickable(enabled = !model.busy) { if (selection != null) selection(item) else chosen = item }) }
        if (more) TextButton({ load(false) }, enabled = !model.busy) { Text("Cargar mas pagos") }
    }
    chosen?.let { item -> Confirm("Aplicar pago", "${item.str("label")} por ${money(item.optDouble("amount", 0.0))}", { chosen = null }) { model.runTask { model.api.applyPayment(pos, item); "Pago aplicado a la cuenta." } } }
}
