package co.valleto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * A launchable coroutine body that runs loadBoldTransferHistory on the current loading, range,
 * filter and paging state.
 */
internal class BoldTransferHistoryReload(
    private val model: AppModel,
    private val loading: MutableState<Boolean>,
    private val from: MutableState<String>,
    private val to: MutableState<String>,
    private val filter: MutableState<String>,
    private val beforeID: MutableIntState,
    private val orders: MutableState<List<JSONObject>>,
    private val hasMore: MutableState<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The final argument is always true here.
        loadBoldTransferHistory(model, loading, from, to, filter, beforeID, orders, hasMore, true)
    }
}
