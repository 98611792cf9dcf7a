/*
 * Loads a POS action preview for a record and marks the pending action as a deletion; the refund
 * loader sends the same request.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun recordPosDeleteLoad(
    model: AppModel,
    id: Int,
    preview: MutableState<JSONObject?>,
    action: MutableState<String>,
) {
    model.business("pos_action_preview", obj("recordID" to id)).also {
        preview.value = it
        action.value = "pos_delete"
    }
}
