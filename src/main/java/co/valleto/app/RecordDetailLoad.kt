/*
 * Loads a record's POS detail and stores the whole response in the given state.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun recordDetailLoad(
    model: AppModel,
    id: Int,
    detail: MutableState<JSONObject?>,
) {
    model.business("pos_detail", obj("recordID" to id)).also {
        detail.value = it
    }
}
