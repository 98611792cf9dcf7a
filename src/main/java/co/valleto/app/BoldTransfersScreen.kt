/*
 * Fetches the bold_transfers home into state and lists its pending and recent orders, and each row
 * opens its order page. Incrementing revision reruns the LaunchedEffect and fetches again; a
 * failure goes to model.report and leaves the previous home in place. The new-order page receives
 * the home's options object as its data, so its button waits for a first successful load.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** The transfers' home (bold_transfers): orders awaiting a decision, the recent activity, a new order and the history. */
@Composable
fun BoldTransfersScreen(model: AppModel, page: Page) {
    // home is keyed on page, while loading and revision are remembered without a key.
    var home by remember(page) { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(false) }
    var revision by remember { mutableIntStateOf(0) }
    LaunchedEffect(page, revision) {
        loading = true
        // The whole response is kept; pending, recent and options are all read from it.
        try { home = model.api.request("bold_transfers") }
        catch (error: CancellationException) { throw error } catch (error: Exception) { model.report(error) }
        finally { loading = false }
    }
    val pending = arr(home, "pending")
    val recent = arr(home, "recent")
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Button({ model.push(Page("bold_transfer_new", "Nueva orden de pago", data = child(home, "options"))) }, Modifier.fillMaxWidth(), enabled = home != null, content = newPaymentOrderButtonContent)
            OutlinedButton({ model.push(Page("bold_transfer_history", "Historial")) }, Modifier.fillMaxWidth(), content = fullHistoryButtonContent)
            TextButton({ revision += 1 }, enabled = !loading, content = refreshTextButtonContent)
        }
        if (loading) item(content = boldLoadingIndicatorItem)
        // Keys carry a "pending:" or "recent:" prefix, so an order that appears in both lists
        // still gets two distinct keys.
        items(pending.size, BoldTransfersHomePendingKey({ "pending:" + (it as JSONObject).optInt("id") }, pending), BoldTransfersHomePendingContentType(BoldTransfersHomePendingNullContentType, pending)) { index ->
            BoldTransfersHomePendingItem(this, index, pending, model)
        }
        if (recent.isNotEmpty()) item(content = recentActivityTitleItem)
        items(recent.size, BoldTransfersHomeRecentKey({ "recent:" + it.optInt("id") }, recent), BoldTransfersHomeRecentContentType(BoldTransfersHomeRecentNullContentType, recent)) { index ->
            BoldTransfersHomeRecentItem(this, index, recent, model)
        }
        // The empty notice needs a loaded home, so it stays hidden before the first response and
        // after a failed first load.
        if (home != null && pending.isEmpty() && recent.isEmpty()) item(content = noOrdersEmptyItem)
    }
}
