package co.valleto.app

import android.graphics.Bitmap
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads and writes of the gift motif screen's state holders, for the pieces of that screen that
 * live in their own files.
 */
internal fun giftMotifsScreenLoading(loading: MutableState<Boolean>): Boolean = loading.value
internal fun giftMotifsScreenRunning(running: MutableState<Boolean>): Boolean = running.value
internal fun giftMotifsScreenBatch(batch: MutableState<JSONObject?>): JSONObject? = batch.value
internal fun giftMotifsScreenSetBatch(batch: MutableState<JSONObject?>, value: JSONObject?) { batch.value = value }
internal fun giftMotifsScreenSetCategory(category: MutableState<JSONObject?>, value: JSONObject?) { category.value = value }
internal fun giftMotifsScreenSetError(error: MutableState<String>, value: String) { error.value = value }
internal fun giftMotifsScreenSetLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }
internal fun giftMotifsScreenSetPreview(preview: MutableState<JSONObject?>, value: JSONObject?) { preview.value = value }
internal fun giftMotifsScreenSetSelection(selection: MutableState<List<JSONObject>>, value: List<JSONObject>) { selection.value = value }
internal fun giftMotifsScreenSetSingle(single: MutableState<Boolean>, value: Boolean) { single.value = value }

/**
 * Loads the categories and the current batch, as GiftMotifsScreen's load does. A blank error means
 * none; the selected category is matched by id in the fresh list and clears if it is gone.
 */
internal suspend fun giftMotifsScreenLoad(
    model: AppModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    categories: MutableState<List<JSONObject>>,
    category: MutableState<JSONObject?>,
    batch: MutableState<JSONObject?>
) {
    loading.value = true; error.value = ""
    try {
        categories.value = model.business("gift_motif_categories").arr("categories")
        category.value = category.value?.let { selected -> categories.value.find { it.optInt("id") == selected.optInt("id") } }
        batch.value = model.business("gift_motif_batch_status").optJSONObject("batch")
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        error.value = appErrorMessage(e)
    } finally { loading.value = false }
}

/** Downloads and decodes the image at url on the IO dispatcher; null if it cannot be read. */
internal suspend fun remoteBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    try { decodeThumbnail(URL(url).openStream().use { it.readBytes() }) } catch (e: IOException) { null }
}

@Composable
internal fun PreviewButtonLabel() {
    Icon(Icons.Default.Visibility, contentDescription = null)
    Text("Ver diseno")
}

@Composable
internal fun SendOneButtonLabel() {
    Icon(Icons.Default.Send, contentDescription = null)
    Text("Enviar este")
}
