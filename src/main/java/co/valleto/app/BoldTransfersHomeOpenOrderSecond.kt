package co.valleto.app

import org.json.JSONObject

/**
 * Same push as BoldTransfersHomeOpenOrderFirst. A missing "id" becomes batchID 0.
 */
internal fun BoldTransfersHomeOpenOrderSecond(
    model: AppModel,
    order: JSONObject,
) = { model.push(Page("bold_transfer_order", "Orden de pago", obj("batchID" to order.optInt("id")))) }
