/*
 * Sends a payment request for the record's entered amount, then clears the payment flag and
 * returns to chat.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState

internal suspend fun sendPaymentRequest(
    model: AppModel,
    id: Int,
    amount: MutableState<String>,
    payment: MutableState<Boolean>,
) {
    model.mutateOutboundBusiness("payment_request", obj("recordID" to id, "amount" to pesos(amount.value), "giftNumber" to ""))
    // Runs only after the request call returns, so an error thrown there leaves the flag set.
    payment.value = false
    model.returnToChat("Solicitud de pago enviada.")
}
