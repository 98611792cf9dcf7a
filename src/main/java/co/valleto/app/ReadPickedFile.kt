/*
 * Reads a picked content URI fully into memory, capped at 8 MB, and pairs the bytes with the
 * provider's display name.
 */
package co.valleto.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

suspend fun readPickedFile(context: Context, uri: Uri): Pair<ByteArray, String> {
    // A null input stream becomes a 422 failure, and more than 8_388_608 bytes becomes a 413.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBounded(8_388_608) }
        ?: throw ApiFailure(422, "Archivo no disponible.")
    if (bytes.size > 8_388_608) throw ApiFailure(413, "Maximo 8 MB por archivo.")
    // "archivo" stays as the name when the query gives no cursor or no first row.
    var name = "archivo"
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) name = cursor.getString(0) }
    return bytes to name
}
