/*
 * Looks for a voucher QR code in a message's attachment, downloading it only when fileState is
 * empty, and writes the decoded text to codeState or posts a notice if none is found.
 */
package co.valleto.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

class AttachmentQrScanner(
    private val context: Context,
    private val model: AppModel,
    private val conversation: Conversation,
    private val message: Message,
    private val fileState: MutableState<File?>,
    private val codeState: MutableState<String?>
) {
    suspend fun scan() {
        // Reuse the already downloaded file when there is one
        val file = fileState.value ?: MediaFiles.attachment(context, model, conversation, message).also {
            // Storing the download here lets a later load or scan skip fetching it again.
            fileState.value = it
        }
        codeState.value = MediaFiles.scan(file)
        if (codeState.value == null) {
            model.notice = "No se encontro un QR de bono en la imagen o primeras dos paginas."
        }
    }
}
