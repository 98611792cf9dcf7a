package co.valleto.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedAttachment(
    model: AppModel, identity: String, preparingAttachment: MutableState<Boolean>,
    context: Context, uri: Uri, attachment: MutableState<Pair<ByteArray, String>?>
) {
    // The flag is cleared in finally, so the progress state resets even when reading or reporting
    // the attachment fails.
    preparingAttachment.value = true
    try {
        // The attachment is read on the IO dispatcher.
        val file = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
        // Only keep the attachment if the session token is still the one it was picked under.
        if (model.api.token == identity) attachment.value = file
    } catch (e: Exception) { model.report(e) } finally { preparingAttachment.value = false }
}
