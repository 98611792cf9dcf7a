package co.valleto.app

import org.json.JSONObject

/**
 * Same push as BoldTransfersHomeOpenPendingOrder. A missing "id" becomes batchID 0.
 */
internal fun BoldTransfersHomeOpenRecentOrder(
    model: AppModel,
    order: JSONObject,
) = { model.push(Page("bold_transfer_order", "Orden de pago", obj("batchID" to order.optInt("id")))) }
