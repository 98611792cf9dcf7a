/*
 * Holds the date range, status filter, loaded orders and paging cursor in page-keyed state, and
 * passes all of it to BoldTransferHistoryReload and to loadBoldTransferHistory. The same reload
 * block runs from LaunchedEffect when the page opens and from the search button through the
 * screen's coroutine scope. Rows are read from orders, and load more adds the next page after the
 * last order shown.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The orders between two dates with a status filter (bold_transfer_history), a page at a time. */
@Composable
fun BoldTransferHistoryScreen(model: AppModel, page: Page) {
    val scope = rememberCoroutineScope()
    val loading = remember(page) { mutableStateOf(false) }
    // The range starts 30 days before today(), whose value must be an ISO date for LocalDate.parse
    // to accept it.
    val from = remember(page) { mutableStateOf(LocalDate.parse(today()).minusDays(30).toString()) }
    val to = remember(page) { mutableStateOf(today()) }
    val filter = remember(page) { mutableStateOf("all") }
    // 0 means there is no cursor; loadBoldTransferHistory then sets it to the id of the last
    // loaded order.
    val beforeID = remember(page) { mutableIntStateOf(0) }
    val orders = remember(page) { mutableStateOf(emptyList<JSONObject>()) }
    val hasMore = remember(page) { mutableStateOf(false) }
    val reload = BoldTransferHistoryReload(model, loading, from, to, filter, beforeID, orders, hasMore)
    LaunchedEffect(page, block = reload)
    val rows = orders.value
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            DateField("Desde", from.value) { from.value = it }
            DateField("Hasta", to.value) { to.value = it }
            Select("Estado", filter.value, listOf("all" to "Todas", "pending" to "Pendientes", "sent" to "Enviadas", "rejected" to "Rechazadas")) { filter.value = it }
            // The button runs the same reload block as LaunchedEffect, and it is disabled while
            // any load is running.
            Button({ scope.launch(block = reload) }, Modifier.fillMaxWidth(), enabled = !loading.value, content = boldSearchButtonContent)
        }
        item(content = ordersTitleItem)
        // The full spinner shows only while loading with no rows; once rows exist, the load-more
        // slot shows progress instead.
        if (loading.value && rows.isEmpty()) item(content = pageProgressItem)
        items(rows.size, BoldTransferHistoryItemsKeyLookup({ it.optInt("id") }, rows), BoldTransferHistoryItemsTypeLookup(BoldTransferHistoryItemsNullContentType, rows)) { index ->
            BoldTransferHistoryItemContent(rows, model)(this, index)
        }
        if (!loading.value && rows.isEmpty()) item(content = noOrdersInRangeItem)
        // Load more needs hasMore from the last response and at least one row; it passes reset
        // false, so the new page is appended.
        if (hasMore.value && rows.isNotEmpty()) {
            if (loading.value) item(content = loadMoreProgressItem)
            else item { TextButton({ scope.launch { loadBoldTransferHistory(model, loading, from, to, filter, beforeID, orders, hasMore, false) } }, Modifier.fillMaxWidth(), content = boldLoadMoreButtonContent) }
        }
    }
}
