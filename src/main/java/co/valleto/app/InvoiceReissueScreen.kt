package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Reissues a POS's electronic invoice (Page "invoice_reissue": recordID): with the reason of the
 * correction, a credit note cancels the current invoice and a new one is issued; the history lists
 * the earlier reissues.
 */
@Composable
fun InvoiceReissueScreen(model: AppModel, page: Page) {
    val recordID = page.fields.optInt("recordID")
    var state by remember(page) { mutableStateOf<JSONObject?>(null) }
    var reason by remember(page) { mutableStateOf("") }
    LaunchedEffect(page) {
        try { state = model.business("invoice_reissue_history", obj("recordID" to recordID)) } catch (e: Exception) { model.report(e) }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val current = state
        if (current == null) item { LoadingIndicator() } else {
            item {
                KeyValue("Factura", str(current, "invoice"))
                OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = { CorrectionReasonLabel() })
                Button({
                    model.runTask {
                        state = model.mutateBusiness("invoice_reissue_execute", obj("recordID" to recordID, "reason" to reason.trim()))
                        reason = ""
                        model.notice = str(state, "message").ifBlank { null }
                    }
                }, Modifier.fillMaxWidth(), enabled = reason.isNotBlank() && !model.busy) { CreditNoteButton() }
            }
            item { ReissueHistoryTitle() }
            val history = current.arr("history")
            items(history.size) { index ->
                val entry = history[index]
                ListItem(
                    headlineContent = { Text("${str(entry, "creditNote")} / ${str(entry, "invoice")}") },
                    supportingContent = { Text("${str(entry, "date")} - ${str(entry, "reason")}") }
                )
            }
        }
    }
}
