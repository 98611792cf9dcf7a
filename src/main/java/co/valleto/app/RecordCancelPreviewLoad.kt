/*
 * Loads a cancellation preview for a reservation record and stores the whole response in the given
 * state.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun recordCancelPreviewLoad(
    model: AppModel,
    id: Int,
    preview: MutableState<JSONObject?>,
) {
    model.business("reservation_cancel_preview", obj("recordID" to id)).also {
        preview.value = it
    }
}
