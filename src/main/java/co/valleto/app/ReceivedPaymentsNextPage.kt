/*
 * Appends the next page of received payments for the selected kind, and updates whether more pages
 * exist.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun receivedPaymentsNextPage(
    model: AppModel,
    kind: MutableState<String>,
    items: MutableState<List<JSONObject>>,
    hasMore: MutableState<Boolean>,
) {
    val payload = obj(
        "kind" to kind.value,
        "before" to items.value.last().optInt("id"),
    )
    model.business("received_payments", payload).also {
        items.value = items.value + it.arr("payments")
        hasMore.value = it.optBoolean("hasMore")
    }
}
