package co.valleto.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun galleryUpload(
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
        model.notice = "Archivo recibido. S4 lo esta preparando como borrador."
        // Bumped only after a successful upload.
        revision.intValue = revision.intValue + 1
    } finally {
        // Runs on success or failure, so the pending selection and progress bar are always
        // cleared.
        pendingUri.value = null
        uploadProgress.floatValue = 0f
    }
}

/**
 * Sends a picked photo or video of at most 64 MB to the branch gallery as facilities_upload parts
 * of 1 MB (base64), all under one uploadID, and reports the share of parts sent after each one (0
 * to 1). Each part is a mutation, so a retried part keeps its requestID.
 */
internal suspend fun uploadGalleryUri(context: Context, model: AppModel, uri: Uri, branchID: Int, progress: (Float) -> Unit) {
    val resolver = context.contentResolver
    val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)?.use { it.readBounded(67_108_864) } }
        ?: throw ApiFailure(422, "Archivo no disponible.")
    if (bytes.size > 67_108_864) throw ApiFailure(413, "Maximo 64 MB por archivo.")
    // Used when the provider returns no row.
    var name = "archivo"
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) name = cursor.getString(0) ?: name }
    val parts = maxOf(1, (bytes.size + 1_048_575) / 1_048_576)
    val uploadID = UUID.randomUUID().toString()
    for (index in 0 until parts) {
        val part = bytes.copyOfRange(index * 1_048_576, minOf(bytes.size, (index + 1) * 1_048_576))
        model.api.mutate(
            "facilities_upload",
            obj(
                "b_id" to branchID, "uploadID" to uploadID, "name" to name,
                "mimeType" to (resolver.getType(uri) ?: "application/octet-stream"),
                "part" to index, "parts" to parts,
                "data" to Base64.encodeToString(part, Base64.NO_WRAP)
            )
        )
        progress((index + 1).toFloat() / parts)
    }
}
