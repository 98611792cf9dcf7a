package co.valleto.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun galleryUpload(
    context: Context,
    model: AppModel,
    uri: Uri,
    branch: MutableIntState,
    uploadProgress: MutableFloatState,
    revision: MutableIntState,
    pendingUri: MutableState<Uri?>
) {
    try {
        uploadGalleryUri(context, model, uri, branch.intValue) { uploadProgress.floatValue = it }
        model.setNotice("Archivo recibido. S4 lo esta preparando como borrador.")
        // Bumped only after a successful upload.
        revision.intValue = revision.intValue + 1
    } finally {
        // Runs on success or failure, so the pending selection and progress bar are always
        // cleared.
        pendingUri.value = null
        uploadProgress.floatValue = 0f
    }
}
