/*
 * Two suspend actions approve or reject a batch by sending its id and the currently shown order's
 * manifestHash, plus a reason for rejection, then replace the order state with the response's
 * order and set a notice.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun approveBoldTransferOrder(model: AppModel, batchID: Int, current: JSONObject, order: MutableState<JSONObject?>) {
    // If mutate throws, neither the order state nor the notice is updated.
    order.value = child(model.api.mutate("bold_transfer_approve", obj("batchID" to batchID, "manifestHash" to str(current, "manifestHash"))), "order")
    model.notice = "La solicitud de envio quedo registrada."
}

internal suspend fun rejectBoldTransferOrder(model: AppModel, batchID: Int, current: JSONObject, reason: String, order: MutableState<JSONObject?>) {
    order.value = child(model.api.mutate("bold_transfer_reject", obj("batchID" to batchID, "manifestHash" to str(current, "manifestHash"), "reason" to reason)), "order")
    model.notice = "La orden fue rechazada."
}
