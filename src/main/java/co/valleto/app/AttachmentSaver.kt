/*
 * Copies a downloaded attachment into the Uri the user picked, then posts a success notice or
 * reports the caught exception on the model.
 */
package co.valleto.app

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AttachmentSaver(
    private val context: Context,
    private val uri: Uri,
    private val downloaded: File,
    private val model: AppModel
) {
    suspend fun save() {
        try {
            // A null stream skips the copy, and use closes both streams even if copyTo throws.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                downloaded.inputStream().use { input -> input.copyTo(out) }
            }
            // Model updates switch to Main whichever dispatcher runs save.
            withContext(Dispatchers.Main) { model.notice = "Archivo guardado." }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { model.report(e) }
        }
    }
}
