/*
 * Loads the first page of received payments for the selected kind, replacing the list and
 * recording whether more pages exist.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun receivedPaymentsFirstPage(
    model: AppModel,
    kind: MutableState<String>,
    items: MutableState<List<JSONObject>>,
    hasMore: MutableState<Boolean>,
) {
    model.business("received_payments", obj("kind" to kind.value)).also {
        items.value = it.arr("payments")
        hasMore.value = it.optBoolean("hasMore")
    }
}
