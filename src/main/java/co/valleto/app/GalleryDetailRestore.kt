/*
 * Restores a gallery item by id, then runs changed once mutate returns.
 */
package co.valleto.app

import org.json.JSONObject

internal suspend fun galleryDetailRestore(model: AppModel, item: JSONObject, changed: () -> Unit) {
    model.api.mutate("gallery_restore", obj("id" to item.optInt("id")))
    changed()
}
