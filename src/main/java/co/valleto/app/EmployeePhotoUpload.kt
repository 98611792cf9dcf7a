package co.valleto.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadEmployeePhoto(
    model: AppModel,
    setPreparingImage: (Boolean) -> Unit,
    context: Context,
    uri: Uri,
    setUploadImage: (String) -> Unit,
) {
    setPreparingImage(true)
    try {
        val bytes = withContext(Dispatchers.IO) {
            context.loadPhotoBytes(uri)
        }
        val dataUri = bytes.profilePhotoDataURI()
        // Keeps only what follows the first comma, dropping the data URI header; with no comma,
        // the whole string is kept.
        setUploadImage(dataUri.substringAfter(','))
    } catch (err: Exception) {
        model.report(err)
    } finally {
        // Runs on success and failure alike, so the preparing flag never stays on.
        setPreparingImage(false)
    }
}

/**
 * Reads a picked photo of at most 8 MB (8 × 1024 × 1024 bytes). A file that cannot be opened or is
 * larger throws an ApiFailure whose message is shown.
 */
internal fun Context.loadPhotoBytes(uri: Uri): ByteArray {
    val bytes = contentResolver.openInputStream(uri)?.use { it.readBounded(8_388_608) }
        ?: throw ApiFailure(422, "No se pudo abrir la foto.")
    if (bytes.size > 8_388_608) throw ApiFailure(413, "La foto supera 8 MB.")
    return bytes
}
