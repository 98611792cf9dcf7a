/*
 * Opens the record's document as a PDF named from kind and id, e.g. kind "sale" and id 3 give
 * sale-3.pdf.
 */
package co.valleto.app

import android.content.Context
import org.json.JSONObject

internal suspend fun viewRecordDocument(context: Context, record: JSONObject, kind: String, id: Int) {
    MediaFiles.view(context, MediaFiles.document(context, record.str("documentURL"), "$kind-$id.pdf"))
}
