/*
 * Loads the candidates, and any change already pending for the target, once per page. It then
 * shows either the collecting view or the prepared change. While collecting, the user picks a
 * source and its units through ServiceChangeItem, which writes sourceId and quantities, and adds
 * catalog services to additions. Every action goes through run, which sends target merged with its
 * fields and redraws the screen from the reply through show. So the server decides which of apply,
 * invoice retry and cancel appear.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Changes services of a POS, a gift or a reservation (Page "service_change": origin, and recordID
 * or giftNumber). The chosen service leaves with some of its units, the services searched in the
 * catalog come in; preparing the change charges the difference, and the prepared change is then
 * applied (its invoice retried if it failed) or cancelled.
 */
@Composable
fun ServiceChangeScreen(model: AppModel, page: Page) {
    // recordID and giftNumber are both always sent, whatever the origin, and optInt gives 0 when
    // recordID is missing.
    val target = obj("origin" to page.fields.str("origin"), "recordID" to page.fields.optInt("recordID"), "giftNumber" to page.fields.str("giftNumber"))
    // null means still loading, while an empty list means the target has no services.
    var candidates by remember(page) { mutableStateOf<List<JSONObject>?>(null) }
    var change by remember(page) { mutableStateOf<JSONObject?>(null) }
    val sourceId = remember(page) { mutableStateOf("") }
    val quantities = remember(page) { mutableStateOf(mutableMapOf<String, Int>()) }
    var additions by remember(page) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // show replaces candidates and change from one reply, and change decides which of the two
    // views is drawn.
    fun show(result: JSONObject) {
        candidates = result.arr("items")
        change = result.optJSONObject("change")
    }
    // A failed load leaves candidates null, so the loading indicator stays up and the error goes
    // to model.report.
    LaunchedEffect(page) {
        try { show(model.business("service_change_candidates", target)) } catch (e: Exception) { model.report(e) }
    }
    fun run(action: String, fields: JSONObject = JSONObject()) = model.runTask {
        val result = model.mutateBusiness(action, target.merged(fields))
        show(result)
        // Additions are cleared after every action, because the reply's change replaces the
        // collecting view or starts it over.
        additions = emptyList()
        // A blank message clears the notice.
        model.notice = str(result, "message").ifBlank { null }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { ServiceToChangeTitle() }
        val items = candidates
        if (items == null) item { LoadingIndicator() }
        else if (items.isEmpty()) item { NoServicesMessage() }
        else items(items.size, ServiceChangeKeyLookup(::serviceChangeCandidateID, items), ServiceChangeContentTypeLookup(ServiceChangeNullContentType, items)) { index ->
            ServiceChangeItem(items, model, sourceId, quantities)(this, index)
        }
        val pending = change
        if (pending == null) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) { SearchIcon(); SearchLabel() }
                CatalogSearch(model, "service_change") { found ->
                    if (additions.none { str(it, "id") == str(found, "id") }) additions = additions + found.merged(obj("quantity" to 1))
                }
            }
            items(additions.size) { index ->
                val line = additions[index]
                ListItem(
                    headlineContent = { Text(str(line, "name")) },
                    supportingContent = { Text(money(line.optDouble("price", 0.0) * line.optInt("quantity"))) },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The list is copied, adjusted and assigned back, so the state holder
                            // sees a new list and redraws.
                            IconButton({ additions = additions.toMutableList().also { adjustQuantity(it, line, -1) } }) { RemoveUnitIcon() }
                            Text(line.optInt("quantity").toString())
                            IconButton({ additions = additions.toMutableList().also { adjustQuantity(it, line, 1) } }) { AddUnitIcon() }
                        }
                    }
                )
            }
            item {
                // source is null when no candidate has the chosen id, and that keeps the prepare
                // button disabled.
                val source = items.orEmpty().firstOrNull { serviceChangeCandidateID(it) == sourceId.value }
                Button({
                    run("service_change_prepare", obj(
                        "sourceID" to sourceId.value,
                        "quantity" to (quantities.value[sourceId.value] ?: source?.optInt("quantity")),
                        "items" to additions.map { obj("id" to it.opt("id"), "quantity" to it.optInt("quantity")) }
                    ))
                }, enabled = source != null && additions.isNotEmpty() && !model.busy) { PrepareChangeButton() }
            }
        } else {
            item {
                SectionTitle("Cambio preparado")
                StatusText(str(pending, "status"))
                // Each line reads as kind, quantity times name, then its gross amount.
                pending.arr("lines").forEach { line -> Text(str(line, "kind") + ": " + str(line, "quantity") + " x " + str(line, "name") + " (" + money(line.optDouble("gross", 0.0)) + ")") }
                KeyValue("Diferencia", money(pending.optDouble("difference", 0.0)))
                // The invoice row appears only when the change carries a non-blank invoice.
                if (str(pending, "invoice").isNotBlank()) KeyValue("Factura", str(pending, "invoice"))
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button shows only when the server sets its flag on the pending change.
                    if (pending.optBoolean("canApply")) Button({ run("service_change_apply") }, enabled = !model.busy) { ApplyChangeButton() }
                    if (pending.optBoolean("canRetryInvoice")) Button({ run("service_change_invoice_retry") }, enabled = !model.busy) { RetryInvoiceButton() }
                    if (pending.optBoolean("canCancel")) OutlinedButton({ run("service_change_cancel") }, enabled = !model.busy) { CancelChangeButton() }
                }
            }
        }
    }
}
