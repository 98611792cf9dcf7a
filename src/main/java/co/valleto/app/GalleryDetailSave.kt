/*
 * Saves edited caption and alt text for one item, then runs changed.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun galleryDetailSave(
    model: AppModel,
    item: JSONObject,
    changed: () -> Unit,
    caption: MutableState<String>,
    alt: MutableState<String>
) {
    // Reads both states at call time; a missing id is sent as 0.
    model.api.mutate(
        "facilities_save",
        obj(
            "id" to item.optInt("id"),
            "caption" to caption.value,
            "alt_text" to alt.value,
        ),
    )
    changed()
}
