/*
 * Fetches a message's attachment as a file, stores it in fileState, then opens it for viewing.
 */
package co.valleto.app

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

internal suspend fun openMessageAttachment(context: Context, model: AppModel, chat: Conversation, message: Message, fileState: MutableState<File?>) {
    val file = MediaFiles.attachment(context, model, chat, message)
    // The state is set before view runs, so it holds the file even if viewing fails.
    fileState.value = file
    MediaFiles.view(context, file)
}
