/*
 * Opens the record's gift image through MediaFiles as a file named from the id, e.g. bono-7.png.
 */
package co.valleto.app

import android.content.Context
import org.json.JSONObject

internal suspend fun viewGiftImage(record: JSONObject, context: Context, id: Int) {
    MediaFiles.view(context, MediaFiles.document(context, giftImageURL(record.str("documentURL")), "bono-$id.png"))
}
