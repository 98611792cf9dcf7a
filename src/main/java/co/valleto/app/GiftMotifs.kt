/*
 * Drives a Compose screen that lists gift motif categories and lets the user send one motif, or a
 * whole category, as a batch. It then steps that batch through the server until it finishes, is
 * paused or fails. All state lives in remembered values inside GiftMotifsScreen. load fills the
 * categories and the current batch, send starts or resumes a batch and hands it to advance, and
 * advance requests one step at a time. The buttons are gated on running, loading and whether a
 * batch is still active. GiftMotifPreview shows a motif's image in a dialog.
 */
package co.valleto.app

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun GiftMotifsScreen(model: AppModel) {
  // The batch's requests resume on the main thread, where its state is read and drawn.
  val scope = rememberCoroutineScope { Dispatchers.Main }
  // Category objects as returned by the server, each carrying its own items array.
  var categories by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
  // The chosen category; null shows the category list instead of its motifs.
  var category by remember { mutableStateOf<JSONObject?>(null) }
  // A non-empty list opens the send confirmation, and confirmOne records whether it came from a
  // single-motif button.
  var confirmItems by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
  var confirmOne by remember { mutableStateOf(false) }
  var preview by remember { mutableStateOf<JSONObject?>(null) }
  // The last batch object seen, from status, start, step or cancel responses.
  var batch by remember { mutableStateOf<JSONObject?>(null) }
  var loading by remember { mutableStateOf(false) }
  // running covers a whole send flow, loading covers load and cancel, and pause is read only
  // between steps.
  var running by remember { mutableStateOf(false) }
  var pause by remember { mutableStateOf(false) }
  var confirmCancel by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  // Cancellation is rethrown so that a cancelled coroutine is not shown as an error message.
  suspend fun load() {
    loading = true; error = null
    try {
      categories = model.business("gift_motif_categories").arr("categories")
      // Re-finds the selection by id in the fresh list: if id 7 was selected and is still present,
      // the new object replaces it; if it is gone, category becomes null and the list shows again.
      category = category?.let { selected -> categories.find { it.optInt("id") == selected.optInt("id") } }
      batch = model.business("gift_motif_batch_status").optJSONObject("batch")
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
      error = appErrorMessage(e)
    } finally { loading = false }
  }
  // Each loop iteration asks for one step, using the completed count as the cursor. Because pause
  // is only checked here, pressing pause lets the step in flight finish first.
  suspend fun advance() {
    while (!pause) {
      val current = batch ?: return
      // Any status other than pending, such as complete or uncertain, ends the loop.
      if (current.str("status") != "pending") break
      val step = model.outboundBusiness("gift_motif_batch_step", obj(
        "batchID" to current.str("id"),
        "cursor" to current.optInt("completed")
      ))
      val next = step.optJSONObject("batch")
        ?: throw ApiFailure(502, "No fue posible procesar la informacion recibida. Intenta de nuevo.")
      // A step must answer for the same batch and either finish it or make progress.
      if (next.str("id") != current.str("id") ||
        (next.str("status") == "pending" && next.optInt("completed") <= current.optInt("completed")))
        throw ApiFailure(502, "No fue posible procesar la informacion recibida. Intenta de nuevo.")
      batch = next
    }
    val final = batch ?: return
    // Only a completed batch leaves for the chat; a paused batch stays pending on screen with a
    // continue button.
    if (final.str("status") == "complete") model.returnToChat("Motivos enviados.")
  }
  // With items, send starts a new batch; without items, it resumes the stored batch by refetching
  // its status first.
  fun send(items: List<JSONObject>? = null, one: Boolean = false) {
    // Stops a second flow from starting while one is already in progress.
    if (running || loading) return
    running = true; pause = false; error = null
    scope.launch {
      try {
        if (items != null) {
          // items are only passed from the category view, where a category is set.
          val selectedCategory = category!!
          batch = model.mutateOutboundBusiness("gift_motif_batch_start", obj(
            "categoryID" to selectedCategory.optInt("id"),
            "templateID" to (if (one) items.first().optInt("id") else 0),
            "itemIDs" to items.map { it.optInt("id") },
            "confirmed" to true
          )).optJSONObject("batch")
            ?: throw ApiFailure(502, "No fue posible procesar la informacion recibida. Intenta de nuevo.")
        } else batch = model.business("gift_motif_batch_status").optJSONObject("batch")
        advance()
      } catch (e: CancellationException) { throw e } catch (e: Exception) {
        error = appErrorMessage(e)
      } finally { running = false }
    }
  }

  val status = batch?.str("status")
  // An active batch blocks new sends until it finishes or is cancelled.
  val active = status == "pending" || status == "uncertain"
  LaunchedEffect(Unit) { load() }
  // Back only pauses while a flow runs; otherwise it keeps its normal behaviour.
  BackHandler(enabled = running) { pause = true }
  LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    if (loading) item { motifsProgressIndicator() }
    error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
    if (!running) item { TextButton({ scope.launch { load() } }, enabled = !loading) { motifsRefreshButtonText() } }
    batch?.let { current -> item {
      Text(current.str("categoryName"), style = MaterialTheme.typography.titleMedium)
      Text("Mensajes procesados: ${current.optInt("completed")} / ${current.optInt("total")}")
      if (current.optInt("scheduled") > 0) Text("Programados por horario: ${current.optInt("scheduled")}")
      if (running) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        TextButton({ pause = true }, enabled = !pause) { motifsPauseButtonText() }
      } else if (active) {
        // An uncertain batch gets no continue button, because advance would stop on it
        // immediately.
        if (status == "pending") Button({ send() }, enabled = !loading) { motifsContinueButtonText() }
        else Text("Resultado de un mensaje sin confirmar. Revisa el chat.", color = MaterialTheme.colorScheme.error)
        TextButton({ confirmCancel = true }, enabled = !loading) { motifsCancelRemainingText() }
      } else Text(if (status == "complete") "Envio completado" else "Envio cancelado")
    } }
    val selectedCategory = category
    if (selectedCategory == null) {
      if (categories.isEmpty() && !loading && error == null) item { noMotifsText() }
      items(categories) { item -> Button({ category = item }, enabled = !loading) { Text(item.str("name")) } }
    } else {
      item {
        TextButton({ category = null }, enabled = !running) { motifsCategoriesButtonText() }
        Text(selectedCategory.str("name"), style = MaterialTheme.typography.titleMedium)
        val motifs = selectedCategory.arr("items")
        // Sending all is disabled while any batch is active, so two batches are never started from
        // this screen.
        Button({ confirmOne = false; confirmItems = motifs }, enabled = !running && !loading && !active && motifs.isNotEmpty()) {
          Icon(Icons.Default.Send, null); Text("Enviar todos (${motifs.size})")
        }
      }
      items(selectedCategory.arr("items")) { item ->
        Text(item.str("name"))
        TextButton({ preview = item }, enabled = !running) { PreviewButtonLabel() }
        Button({ confirmOne = true; confirmItems = listOf(item) }, enabled = !running && !loading && !active) { SendOneButtonLabel() }
      }
    }
  }
  if (confirmItems.isNotEmpty()) {
    // Copies the values so the confirm callback sends the list that was shown, even after
    // confirmItems is cleared.
    val pending = confirmItems
    val one = confirmOne
    Confirm("Enviar motivos de bono", "${pending.size} motivo(s) a ${model.conversation?.title.orEmpty()}.",
      { confirmItems = emptyList() }, { confirmItems = emptyList(); send(pending, one) })
  }
  if (confirmCancel) Confirm("Cancelar mensajes restantes", "Los mensajes ya procesados no se eliminan.",
    { confirmCancel = false }, {
      // Uses loading rather than running, which still disables the continue, send and refresh
      // buttons until the cancel answer arrives.
      confirmCancel = false; loading = true; scope.launch {
        try {
          batch = model.mutateOutboundBusiness("gift_motif_batch_cancel",
            obj("batchID" to batch!!.str("id"))).optJSONObject("batch")
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
          error = appErrorMessage(e)
        } finally { loading = false }
      }
    })
  // The preview dialog stays open until its close callback clears preview.
  preview?.let { asset -> GiftMotifPreview(asset) { preview = null } }
}

@Composable
private fun GiftMotifPreview(motif: JSONObject, close: () -> Unit) {
  // Keyed by URL, so a different motif starts with no bitmap.
  var bitmap by remember(motif.str("previewURL")) { mutableStateOf<Bitmap?>(null) }
  var loading by remember { mutableStateOf(true) }
  LaunchedEffect(motif.str("previewURL")) {
    // finally ends the spinner whether or not the fetch returns a bitmap.
    try { bitmap = remoteBitmap(motif.str("previewURL")) } finally { loading = false }
  }
  AlertDialog(close, { TextButton(close) { motifsCloseButtonText() } },
    title = { Text(motif.str("name")) }, text = {
      Box(Modifier.fillMaxWidth().heightIn(200.dp, 420.dp), Alignment.Center) {
        if (loading) CircularProgressIndicator()
        else bitmap?.let { Image(it.asImageBitmap(), motif.str("name"), Modifier.fillMaxWidth(),
          contentScale = ContentScale.Fit) } ?: Text("No se pudo cargar el diseno")
      }
    })
}
