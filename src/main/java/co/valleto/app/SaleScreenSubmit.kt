/*
 * Submits the sale form. Any action other than create is sent outbound and returns to chat. Create
 * turns the current quote into a sale, saves the form, then sends its pos record.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class SaleScreenSubmit(
    private val action: String,
    private val model: AppModel,
    private val fields: JSONObject,
    private val key: String,
    private val quote: MutableState<JSONObject?>,
    private val created: MutableState<JSONObject?>,
    private val lines: MutableState<out List<JSONObject>>,
    private val payments: MutableState<out List<JSONObject>>,
) {
    suspend operator fun invoke() {
        if (action != "create") {
            model.mutateOutboundBusiness(action, fields)
            model.returnToChat("Enviado al chat.")
            return
        }
        // A quote must be fetched first, because a null quote throws here.
        val quoteId = str(saleScreenQuote(quote)!!, "quoteID")
        setSaleScreenCreated(created, model.mutateBusiness("sale_create", merged(fields, obj("quoteID" to quoteId))))
        // The snapshot is saved before sending, so it stays in forms if sendRecord throws.
        model.forms[key] = merged(fields, obj("lines" to saleScreenLines(lines), "payments" to saleScreenPayments(payments), "created" to saleScreenCreated(created)))
        val posId = saleScreenCreated(created)!!.optInt("posID")
        model.sendRecord("pos", posId, listOf("pdf", "notice"))
        model.forms.remove(key)
    }
}
