/*
 * Fetches a message's attachment through MediaFiles, stores it in the shared fileState, then opens
 * the save launcher with the message's file name as its input.
 */
package co.valleto.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

class AttachmentFileLoader(
    private val context: Context,
    private val model: AppModel,
    private val conversation: Conversation,
    private val message: Message,
    private val save: ManagedActivityResultLauncher<String, Uri?>,
    private val fileState: MutableState<File?>
) {
    suspend fun load() {
        fileState.value = MediaFiles.attachment(context, model, conversation, message)
        // Launch comes after the assignment, so fileState already holds the file when the picker
        // opens.
        save.launch(message.fileName)
    }
}
