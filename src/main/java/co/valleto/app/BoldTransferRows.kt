/*
 * Draws payment orders and their transfers as cards and runs the two requests behind those cards.
 * Draft and sent transfers both use boldMethodLabel, so they describe a method the same way. The
 * suspend functions write results and loading flags into MutableState holders owned by the calling
 * screens. They always clear the flag in finally, rethrow cancellation, and pass any other failure
 * to model.report.
 */
package co.valleto.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** "keys" shows the transfer key, "ach" the bank and account; any other method shows its name. */
internal fun boldMethodLabel(method: String, bankName: String, accountNumber: String, transferKey: String): String = when (method) {
    "keys" -> "Llave $transferKey".trim()
    "ach" -> listOf(bankName, accountNumber).filter { it.isNotBlank() }.joinToString(" - ").ifBlank { "Cuenta bancaria" }
    else -> method
}

/** A typed amount such as "12,50" reads as 12.5; blank or unreadable text shows "Sin valor". */
private fun boldDraftAmount(text: String): String = text.trim().replace(',', '.').toDoubleOrNull()?.let(::money) ?: "Sin valor"

/**
 * Body of one draft recipient's card in a new order: its title, method and amount, and a button
 * that takes the recipient out of the order.
 */
internal fun BoldNewOrderRecipientContent(
    recipient: BoldDraftRecipient,
    recipients: SnapshotStateList<BoldDraftRecipient>,
): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(12.dp)) {
        Text(recipient.title(), style = MaterialTheme.typography.titleMedium)
        // "keys" with a blank key gives just "Llave", and "ach" with a bank but a blank account
        // gives only the bank name.
        Text(boldMethodLabel(recipient.method, recipient.bankName, recipient.accountNumber, recipient.transferKey))
        // Only a single separator works: "12,50" reads as 12.5, but "1.234,50" becomes "1.234.50"
        // and shows "Sin valor".
        Text(boldDraftAmount(recipient.amount), style = MaterialTheme.typography.titleSmall)
        if (recipient.reference.isNotBlank()) Text("Referencia: ${recipient.reference}", style = MaterialTheme.typography.bodySmall)
        // Removes this draft from the shared state list, which redraws the order list without it.
        TextButton({ recipients.remove(recipient) }, content = removeRecipientButtonContent)
    }
}

/** One payment order in a list: number, status, total and recipients; tapping it calls onClick. */
@Composable
internal fun BoldOrderRow(order: JSONObject, onClick: () -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Orden #${order.optInt("id")}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The raw status is shown when statusLabel is absent.
                StatusText(order.str("statusLabel", order.str("status")))
            }
            // A missing total shows as money(0.0).
            Text(money(order.optDouble("total", 0.0)), style = MaterialTheme.typography.titleSmall)
            Text("${order.optInt("itemCount")} destinatario(s)")
            // Blank parts are dropped before joining; with both blank, the line is left out.
            val created = listOf(order.str("createdAt"), order.str("createdBy")).filter { it.isNotBlank() }
            if (created.isNotEmpty()) Text(created.joinToString(" - "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * One transfer of an order. A transfer with a receipt offers it through onReceipt; the one whose id
 * is loadingID shows a spinner instead, and the others wait while any receipt loads.
 */
@Composable
internal fun BoldTransferItemRow(row: JSONObject, loadingID: Int, onReceipt: (JSONObject) -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank recipient name shows "Destinatario".
                Text(row.str("recipientName").ifBlank { "Destinatario" }, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                StatusText(row.str("statusLabel", row.str("status")))
            }
            Text(money(row.optDouble("amount", 0.0)))
            Text(boldMethodLabel(row.str("method"), row.str("bankName"), row.str("accountNumber"), row.str("transferKey")))
            if (row.str("reference").isNotBlank()) Text("Referencia: ${row.str("reference")}", style = MaterialTheme.typography.bodySmall)
            if (row.str("error").isNotBlank()) Text(row.str("error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            if (row.optBoolean("hasReceipt")) {
                // A match with loadingID shows the spinner, and any nonzero loadingID disables the
                // receipt buttons of the other rows.
                if (loadingID == row.optInt("id")) CircularProgressIndicator(Modifier.size(24.dp))
                else TextButton({ onReceipt(row) }, enabled = loadingID == 0) {
                    Icon(Icons.Filled.Receipt, null)
                    Text("Ver comprobante", Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/**
 * Asks for the receipt of one transfer of the order and opens it. receiptLoadingID holds the
 * transfer's id while it loads and returns to 0 afterwards; a failure shows as the model's error.
 */
internal suspend fun openBoldTransferReceipt(
    model: AppModel,
    context: Context,
    receiptLoadingID: MutableIntState,
    order: MutableState<JSONObject?>,
    transfer: JSONObject,
) {
    // A transfer without "id" gives 0, which BoldTransferItemRow also reads as idle, so no spinner
    // shows for it.
    val itemID = transfer.optInt("id")
    receiptLoadingID.intValue = itemID
    try {
        // The batch id comes from the loaded order's "id", and is 0 when no order is loaded.
        val value = model.api.request("bold_transfer_receipt", obj("batchID" to (order.value?.optInt("id") ?: 0), "itemID" to itemID))
        // documentURL and a file name such as comprobante-42.pdf go to MediaFiles.document, and
        // MediaFiles.view opens the result.
        MediaFiles.view(context, MediaFiles.document(context, value.str("documentURL"), "comprobante-$itemID.pdf"))
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // Cancellation was rethrown just above, so leaving the screen is not reported here.
        model.report(e)
    } finally { receiptLoadingID.intValue = 0 }
}

/**
 * Loads one page of payment orders between from and to with the given filter. With reset the list
 * starts over; otherwise the page is appended after the orders already shown, older than beforeID.
 * beforeID then holds the last order's id and hasMore says whether older orders remain. A failure
 * shows as the model's error.
 */
internal suspend fun loadBoldTransferHistory(
    model: AppModel,
    loading: MutableState<Boolean>,
    from: MutableState<String>,
    to: MutableState<String>,
    filter: MutableState<String>,
    beforeID: MutableIntState,
    orders: MutableState<List<JSONObject>>,
    hasMore: MutableState<Boolean>,
    reset: Boolean,
) {
    // loading is set before the request and cleared in finally on success, failure or
    // cancellation.
    loading.value = true
    try {
        // A reset sends beforeID 0 whatever the current cursor is.
        val value = model.api.request("bold_transfer_history", obj(
            "from" to from.value, "to" to to.value, "filter" to filter.value,
            "beforeID" to if (reset) 0 else beforeID.intValue
        ))
        val page = value.arr("orders")
        // Appending keeps earlier pages: with 20 orders shown and 20 more loaded, orders holds 40.
        orders.value = if (reset) page else orders.value + page
        // The cursor is the last id of the whole list, so an empty reset result returns it to 0.
        beforeID.intValue = orders.value.lastOrNull()?.optInt("id") ?: 0
        // optBoolean reads a missing hasMore as false.
        hasMore.value = value.optBoolean("hasMore")
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        model.report(e)
    } finally { loading.value = false }
}
