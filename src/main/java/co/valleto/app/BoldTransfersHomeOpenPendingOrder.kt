/*
 * Returns a click handler that pushes the order page; a missing "id" gives batchID 0.
 */
package co.valleto.app

import org.json.JSONObject

internal fun BoldTransfersHomeOpenPendingOrder(
    model: AppModel,
    order: JSONObject,
) = { model.push(Page("bold_transfer_order", "Orden de pago", obj("batchID" to order.optInt("id")))) }
