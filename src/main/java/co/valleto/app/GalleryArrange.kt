/*
 * Saves the arranged gallery order for the branch, then leaves arranging mode and bumps the
 * revision.
 */
package co.valleto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun galleryArrange(
    model: AppModel,
    branch: MutableIntState,
    arranged: MutableState<List<JSONObject>>,
    response: MutableState<JSONObject?>,
    arranging: MutableState<Boolean>,
    revision: MutableIntState
) {
    val ids = arranged.value.map { it.optInt("id") }
    // Sends a null order_revision when no response has loaded yet.
    model.api.mutate("gallery_reorder", obj("b_id" to branch.intValue, "ids" to ids, "order_revision" to response.value?.let { str(it, "order_revision") }))
    // Skipped if mutate throws, so arranging stays on.
    arranging.value = false
    revision.intValue = revision.intValue + 1
}
