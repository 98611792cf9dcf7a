/*
 * Loads one order by batchID into state and draws it with its transfers; incrementing revision
 * fetches it again. A pending order gets approve, reject and postpone actions. Approval and
 * rejection run inside model.runTask and receive the order state, and rejection first collects an
 * optional reason in a dialog and sends it trimmed.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** One payment order (bold_transfer_order): its transfers and receipts; a pending one is approved, rejected or left pending. */
@Composable
fun BoldTransferOrderScreen(model: AppModel, page: Page) {
    // optInt gives 0 when batchID is absent from page.fields.
    val batchID = page.fields.optInt("batchID")
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val order = remember(page) { mutableStateOf<JSONObject?>(null) }
    val receiptLoadingID = remember(page) { mutableIntStateOf(0) }
    // loading, revision, rejecting and reason are remembered without a key, unlike order and
    // receiptLoadingID.
    var loading by remember { mutableStateOf(false) }
    var revision by remember { mutableIntStateOf(0) }
    var rejecting by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    // The effect is keyed on batchID and revision, so a bump refetches and a change to either key
    // cancels the request in flight.
    LaunchedEffect(batchID, revision) {
        loading = true
        // Only the response's order object is kept. CancellationException is rethrown so a
        // cancelled load is not reported as an error.
        try { order.value = child(model.api.request("bold_transfer_order", obj("batchID" to batchID)), "order") }
        catch (error: CancellationException) { throw error } catch (error: Exception) { model.report(error) }
        finally { loading = false }
    }
    val current = order.value
    val items = arr(current, "items")
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // order is not cleared before a refresh, so the spinner shows above the previous order.
        if (loading) item(content = detailsProgressItem)
        if (current != null) item {
            BoldOrderRow(current) {}
            if (current.str("reason").isNotBlank()) Text("Motivo: ${current.str("reason")}")
            // The button is disabled while loading, so a refresh cannot start on top of a running
            // one.
            TextButton({ revision += 1 }, enabled = !loading, content = secondRefreshTextButtonContent)
        }
        if (items.isNotEmpty()) item(content = recipientsTitleItem)
        // Transfers are keyed by id, and BoldTransferItem receives the scope, context and
        // receiptLoadingID it needs to open receipts.
        items(items.size, BoldTransferOrderKey({ it.optInt("id") }, items), BoldTransferOrderContentType(BoldTransferOrderNullContentType, items),
            BoldTransferOrderItem(items, scope, model, context, order, receiptLoadingID))
        // The actions show only while status is "pending"; the current order is captured into each
        // task.
        if (current?.str("status") == "pending") item {
            Button({ model.runTask { approveBoldTransferOrder(model, batchID, current, order) } }, Modifier.fillMaxWidth(), enabled = !model.busy, content = approveAndSendButtonContent)
            OutlinedButton({ rejecting = true }, Modifier.fillMaxWidth(), enabled = !model.busy, content = rejectOrderButtonContent)
            // Postponing only goes back and leaves the order pending.
            TextButton(model::back, Modifier.fillMaxWidth(), content = postponeButtonContent)
        }
    }
    // The dialog needs a loaded order, and confirming closes it before the task starts.
    if (rejecting && current != null) AlertDialog(
        onDismissRequest = { rejecting = false },
        title = rejectOrderTextContent,
        text = { OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = optionalReasonTextContent) },
        confirmButton = { TextButton({ rejecting = false; model.runTask { rejectBoldTransferOrder(model, batchID, current, reason.trim(), order) } }, content = rejectTextButtonContent) },
        dismissButton = { TextButton({ rejecting = false }, content = backTextButtonContent) },
    )
}
