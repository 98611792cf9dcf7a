/*
 * Loads payment options for a record, prefills the amount with the pending value, then sets the
 * flag that shows payment.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun recordPaymentOptionsLoad(
    model: AppModel,
    id: Int,
    options: MutableState<JSONObject>,
    amount: MutableState<String>,
    showPayment: MutableState<Boolean>,
) {
    model.business(
        "payment_options",
        obj(
            "recordID" to id,
            "giftNumber" to "",
        ),
    ).also {
        options.value = it
        amount.value = it.str("pending")
        // Set last, so the payment view opens only after options and amount are filled.
        showPayment.value = true
    }
}
