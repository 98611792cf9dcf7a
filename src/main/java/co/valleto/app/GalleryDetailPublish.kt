/*
 * Toggles an item's visibility: hides it if published, else publishes it, then runs changed.
 */
package co.valleto.app

import org.json.JSONObject

internal suspend fun galleryDetailPublish(model: AppModel, item: JSONObject, changed: () -> Unit) {
    val action = if (item.optBoolean("published")) "gallery_hide" else "gallery_publish"
    model.api.mutate(action, obj("id" to item.optInt("id")))
    changed()
}
