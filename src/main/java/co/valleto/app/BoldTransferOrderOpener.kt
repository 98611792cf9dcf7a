/*
 * When invoked, pushes the payment order page for one history order, with its id as batchID.
 */
package co.valleto.app

import org.json.JSONObject

internal class BoldTransferOrderOpener(
    private val model: AppModel,
    private val order: JSONObject,
) : () -> Unit {
    override fun invoke() {
        model.push(Page("bold_transfer_order", "Orden de pago", obj("batchID" to order.optInt("id"))))
    }
}
