/*
 * Applies one received payment to a record, then invalidates reservation eligibility and returns
 * to chat with a confirmation message.
 */
package co.valleto.app

import org.json.JSONObject

suspend fun receivedPaymentAdd(
    model: AppModel,
    id: Int,
    payment: JSONObject,
) {
    model.mutateBusiness(
        "received_payment_add",
        obj(
            "recordID" to id,
            "payments" to listOf(
                obj(
                    "kind" to payment.str("kind"),
                    "id" to payment.optInt("id"),
                ),
            ),
            "giftNumber" to "",
        ),
    )
    model.invalidateReservationEligibility()
    model.returnToChat("Pago aplicado.")
}
