/*
 * Sends plans through the model, either the first given item as an image or a whole category as a
 * server batch. Each batch step sends the batch id with its completed count as cursor. The
 * returned batch replaces the shared state, so watchers see its progress.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun planSend(
    all: Boolean,
    model: AppModel,
    items: List<JSONObject>,
    language: MutableState<String>,
    category: MutableState<JSONObject?>,
    batch: MutableState<JSONObject?>,
) {
    if (!all) {
        val selected = items.first()
        model.mutateOutboundBusiness("plan_send", obj("itemID" to selected.optInt("id"), "language" to language.value, "mode" to "image"))
        model.returnToChat("Plan enviado.")
        return
    }
    // In batch mode the category must already be set, or this throws.
    val wholeCategory = category.value!!
    val started = model.mutateOutboundBusiness("plan_batch_start", obj("categoryID" to wholeCategory.optInt("id"), "language" to language.value, "itemIDs" to items.map { it.optInt("id") }))
    batch.value = started.optJSONObject("batch")
    // Advance the batch while it is pending, giving up after 200 steps.
    var guard = 0
    // The batch counts as pending only while its status string is exactly that value.
    while (batch.value?.let { it.str("status") } == "pending" && guard < 200) {
        val current = batch.value!!
        val stepped = model.outboundBusiness("plan_batch_step", obj("batchID" to current.str("id"), "cursor" to current.optInt("completed")))
        batch.value = stepped.optJSONObject("batch")
        guard += 1
    }
    // A batch that is missing, failed or still pending after 200 steps ends in the notice instead.
    if (batch.value?.let { it.str("status") } == "complete") model.returnToChat("Planes enviados.") else model.notice = "Revisa el estado del envio antes de reintentar."
}
