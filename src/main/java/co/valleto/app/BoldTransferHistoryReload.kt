/*
 * Builds the coroutine block that reloads the transfer history by handing every state holder to
 * loadBoldTransferHistory with true as the final argument.
 */
package co.valleto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Each call returns a new lambda that captures the state objects themselves, not their current
 * values.
 */
internal fun BoldTransferHistoryReload(
    model: AppModel,
    loading: MutableState<Boolean>,
    from: MutableState<String>,
    to: MutableState<String>,
    filter: MutableState<String>,
    beforeID: MutableIntState,
    orders: MutableState<List<JSONObject>>,
    hasMore: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
        loadBoldTransferHistory(model, loading, from, to, filter, beforeID, orders, hasMore, true)
}
