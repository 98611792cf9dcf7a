/*
 * Reads a picked file on the IO dispatcher, converts it to a profile-photo data URI and passes the
 * text after its first comma to setUploadImage.
 */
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
            readPickedFile(context, uri).first
        }
        val dataUri = bytes.profilePhotoDataURI()
        setUploadImage(dataUri.substringAfter(','))
    } catch (err: Exception) {
        model.report(err)
    } finally {
        // Clears the preparing flag after both success and failure.
        setPreparingImage(false)
    }
}
