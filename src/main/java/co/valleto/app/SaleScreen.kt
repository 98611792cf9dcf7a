/*
 * Builds a sale for the open chat from state keyed by "sale:" plus the conversation id. That state
 * starts from model.forms, so a saved form brings back its lines, payments and created POS.
 * request carries only line ids with quantities and payment kinds with ids, and fields adds the
 * current quoteID to it. Any change to request clears the quote, so the create, PDF and link
 * buttons show only after a fresh calculation. The work itself runs in SaleScreenQuoteFetch,
 * SaleScreenSubmit and SaleScreenCreatedSend, which are given the state holders to update.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A new sale or quote for the open chat's customer: lines found in the catalog, received payments
 * attached, "Calcular venta" (sale_quote), then the POS created and sent to the chat, the quote PDF
 * sent, or an online payment requested. A POS whose send failed stays in model.forms, so the form
 * comes back with it and "Enviar copia al chat" sends it again.
 */
@Composable
fun SaleScreen(model: AppModel) {
    val key = "sale:${model.conversation?.id}"
    // The form is read once per key, so another conversation starts from its own saved form or
    // from an empty one.
    val form = remember(key) { model.forms[key] ?: JSONObject() }
    // Lines are a snapshot state list, so adding to it in place updates the screen. Payments are a
    // plain list and are replaced as a whole whenever they change.
    val lines = remember(key) { mutableStateOf<MutableList<JSONObject>>(arr(form, "lines").toMutableStateList()) }
    val payments = remember(key) { mutableStateOf<MutableList<JSONObject>>(arr(form, "payments").toMutableList()) }
    val quote = remember(key) { mutableStateOf<JSONObject?>(null) }
    val created = remember(key) { mutableStateOf<JSONObject?>(form.optJSONObject("created")) }
    // request is rebuilt on every recomposition from the current lines and payments.
    val request = obj(
        "lines" to lines.value.map { obj("id" to it.optInt("id"), "quantity" to it.optInt("quantity")) },
        "payments" to payments.value.map { obj("kind" to str(it, "kind"), "id" to it.optInt("id")) },
    )
    val fields = merged(request, obj("quoteID" to str(quote.value, "quoteID")))
    // A quote is for the lines and payments it was calculated with.
    LaunchedEffect(request.toString()) { quote.value = null }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // Picking an item already among the lines adds one unit through adjustQuantity. Any
            // other item is added with quantity 1.
            CatalogSearch(model, "sale") { item ->
                lines.value.firstOrNull { it.optInt("id") == item.optInt("id") }?.let { adjustQuantity(lines.value, it, 1) }
                    ?: lines.value.add(merged(item, obj("quantity" to 1)))
            }
        }
        items(lines.value.size, SaleLinesKey({ (it as JSONObject).optInt("id") }, lines.value), SaleLinesContentType(SaleLinesNullContentType, lines.value), SaleLineContent(lines.value, lines))
        item {
            ReceivedPayments(model, 0) { payment ->
                if (payments.value.none { str(it, "kind") == str(payment, "kind") && it.optInt("id") == payment.optInt("id") }) payments.value = (payments.value + payment).toMutableList()
            }
        }
        // Keys join kind and id, the same pair the duplicate check above compares.
        items(payments.value.size, SalePaymentsKey({ "${str(it as JSONObject, "kind")}:${it.optInt("id")}" }, payments.value), SalePaymentsContentType(SalePaymentsNullContentType, payments.value),
            PaymentLineContent(payments.value, payments))
        item {
            // The button stays disabled while there are no lines to calculate.
            Button({ model.runTask { SaleScreenQuoteFetch(model, request, quote)() } }, Modifier.fillMaxWidth(), enabled = lines.value.isNotEmpty() && !model.busy,
                content = ComposableSingletonsCommercialScreens.calculateSaleButtonText)
        }
        quote.value?.let { current ->
            val quoted = arr(current, "items")
            items(quoted.size, SaleItemsKey({ str(it as JSONObject, "id") }, quoted), SaleItemsContentType(SaleItemsNullContentType, quoted), SaleItemContent(quoted))
            item {
                // Missing amounts show as 0.
                KeyValue("Total", money(current.optDouble("total", 0.0)))
                KeyValue("Pagado", money(current.optDouble("paid", 0.0)))
                KeyValue("Saldo", money(current.optDouble("balance", 0.0)))
            }
            // Once a POS exists these three buttons are hidden, so a second POS cannot be created
            // from the same quote.
            if (created.value == null) item {
                // Creating the POS sends request without quoteID, while the PDF and payment link
                // actions send fields, which carries it.
                Button({ model.runTask { SaleScreenSubmit("create", model, request, key, quote, created, lines, payments)() } }, Modifier.fillMaxWidth(), enabled = !model.busy,
                    content = ComposableSingletonsCommercialScreens.createPosAndSendToChatButtonText)
                OutlinedButton({ model.runTask { SaleScreenSubmit("sale_quote_send", model, fields, key, quote, created, lines, payments)() } }, Modifier.fillMaxWidth(),
                    enabled = !model.busy, content = ComposableSingletonsCommercialScreens.sendQuotePdfButtonContent)
                OutlinedButton({ model.runTask { SaleScreenSubmit("payment_link_create", model, fields, key, quote, created, lines, payments)() } }, Modifier.fillMaxWidth(),
                    enabled = !model.busy, content = ComposableSingletonsCommercialScreens.requestOnlinePaymentButtonContent)
            }
        }
        // This shows even without a quote, for example when the form came back from model.forms
        // with a POS whose send had failed.
        created.value?.let { pos ->
            item {
                Text("${str(pos, "number")} creado.")
                Button({ model.runTask { SaleScreenCreatedSend(model, key, created)() } }, Modifier.fillMaxWidth(), enabled = !model.busy,
                    content = ComposableSingletonsCommercialScreens.sendCopyToChatButtonText)
            }
        }
    }
}
