/*
 * Deletes a gallery item by its id, then runs changed.
 */
package co.valleto.app

import org.json.JSONObject

internal suspend fun galleryDetailDelete(model: AppModel, item: JSONObject, changed: () -> Unit) {
    model.api.mutate("gallery_delete", obj("id" to item.optInt("id")))
    changed()
}
