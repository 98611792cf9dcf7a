/*
 * Keeps the draft recipients of one new order in Compose state and edits one draft at a time in a
 * dialog. Adding a recipient appends a blank BoldDraftRecipient, marks it as the draft being
 * edited and opens the dialog, so the draft is in the list before any field is filled. The dialog
 * either links an employee found through bold_transfer_employees or takes typed document and
 * account data, and it shows key fields or bank fields by method. Submitting hands the list and
 * requestID to BoldNewOrderSubmit inside model.runTask.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.json.JSONObject

/**
 * A new payment order: its recipients (employees found by search, linked or not, or typed keys or
 * bank details) and "Crear orden de pago" (bold_transfer_create). page.data holds the form's
 * options (documentTypes, banks, accountTypes) from the home.
 */
@Composable
fun BoldNewOrderScreen(model: AppModel, page: Page) {
    // Every state here is keyed on page, so another page starts with an empty list, a closed
    // dialog and a new requestID.
    val recipients = remember(page) { mutableStateListOf<BoldDraftRecipient>() }
    val addingRecipient = remember(page) { mutableStateOf(false) }
    val editingRecipient = remember(page) { mutableStateOf<BoldDraftRecipient?>(null) }
    // The id is created once per page and kept across recompositions; BoldNewOrderSubmit receives
    // the state holder itself.
    val requestID = remember(page) { mutableStateOf(UUID.randomUUID().toString()) }
    // Turns an option array from page.data into pairs for Select; for example
    // {"id":"1","name":"A"} becomes "1" to "A".
    fun choices(key: String) = arr(page.data, key).map { str(it, "id") to str(it, "name") }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item(content = recipientsTitleItem)
        // Rows are keyed by each draft's id, so removing one draft keeps the other rows' state;
        // all rows share the null content type.
        items(recipients.size, BoldNewOrderItemsKeyLookup({ it.id }, recipients), BoldNewOrderItemsTypeLookup(BoldNewOrderItemsNullContentType, recipients)) { index ->
            BoldNewOrderItemContent(recipients, addingRecipient, editingRecipient, recipients)(this, index)
        }
        item {
            // The blank draft is added before the dialog opens, so closing the dialog without
            // typing leaves that empty draft in the list.
            TextButton({ val recipient = BoldDraftRecipient(); recipients.add(recipient); editingRecipient.value = recipient; addingRecipient.value = true },
                Modifier.fillMaxWidth(), content = addRecipientButtonContent)
        }
        item(content = createOrderNoticeItem)
        item {
            // The button is disabled with no recipients or while the model is busy.
            Button({ model.runTask { BoldNewOrderSubmit(model, recipients, requestID)() } }, Modifier.fillMaxWidth(),
                enabled = recipients.isNotEmpty() && !model.busy, content = createPaymentOrderButtonContent)
        }
    }
    // The dialog needs both values; a non-null editingRecipient on its own does not open it.
    val recipient = editingRecipient.value
    if (addingRecipient.value && recipient != null) {
        // query and found are remembered per recipient, so a different draft starts with an empty
        // search.
        var query by remember(recipient) { mutableStateOf("") }
        var found by remember(recipient) { mutableStateOf(emptyList<JSONObject>()) }
        // Closing only hides the dialog; the draft stays in recipients with whatever was typed
        // into it.
        val close = { addingRecipient.value = false; editingRecipient.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Row(verticalAlignment = Alignment.CenterVertically) { Text(recipient.title(), Modifier.weight(1f)); IconButton(close, content = closeIconContent) } },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A linked draft (employeeID above 0) shows the employee and an unlink button
                    // instead of the search.
                    if (recipient.employeeID > 0) {
                        Text("Vinculado a ${recipient.employeeName}")
                        TextButton(recipient::unlink, content = removeLinkTextButtonContent)
                    } else {
                        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = employeeSearchLabelContent, singleLine = true)
                        // The trimmed query is sent to bold_transfer_employees, and the response's
                        // employees array replaces found.
                        TextButton({ model.runTask { found = model.api.request("bold_transfer_employees", obj("query" to query.trim())).arr("employees") } },
                            enabled = query.isNotBlank() && !model.busy, content = searchEmployeeButtonContent)
                        if (found.isNotEmpty()) selectEmployeeLabelContent()
                        // Picking a profile applies it to the draft and empties the results; after
                        // that, employeeID decides which branch above shows.
                        found.forEach { profile -> TextButton({ recipient.apply(profile); found = emptyList() }) { Text(str(profile, "name")) } }
                    }
                    // The fields below switch on "keys" and "ach"; any other method value shows
                    // neither the key field nor the bank fields.
                    Select("Metodo", recipient.method, listOf("keys" to "Llave", "ach" to "Cuenta bancaria")) { recipient.method = it }
                    Select("Documento", recipient.documentType, choices("documentTypes")) { recipient.documentType = it }
                    OutlinedTextField(recipient.documentNumber, { recipient.documentNumber = it }, Modifier.fillMaxWidth(), label = documentNumberLabelContent, singleLine = true)
                    OutlinedTextField(recipient.recipientName, { recipient.recipientName = it }, Modifier.fillMaxWidth(), label = recipientNameLabelContent, singleLine = true)
                    if (recipient.method == "keys") OutlinedTextField(recipient.transferKey, { recipient.transferKey = it }, Modifier.fillMaxWidth(), label = keyLabelContent, singleLine = true)
                    if (recipient.method == "ach") {
                        // Each bank pair maps name to name, so bankName holds the bank's display
                        // name rather than its id.
                        Select("Banco", recipient.bankName, choices("banks").map { it.second to it.second }) { recipient.bankName = it }
                        Select("Tipo de cuenta", recipient.accountType, choices("accountTypes")) { recipient.accountType = it }
                        OutlinedTextField(recipient.accountNumber, { recipient.accountNumber = it }, Modifier.fillMaxWidth(), label = accountNumberLabelContent, singleLine = true)
                    }
                    OutlinedTextField(recipient.amount, { recipient.amount = it }, Modifier.fillMaxWidth(), label = amountLabelContent, singleLine = true)
                    OutlinedTextField(recipient.reference, { recipient.reference = it }, Modifier.fillMaxWidth(), label = referenceLabelContent, singleLine = true)
                    OutlinedTextField(recipient.description, { recipient.description = it }, Modifier.fillMaxWidth(), label = descriptionLabelContent)
                    // The WhatsApp phone field shows only for unlinked drafts, whose employeeID is
                    // 0.
                    if (recipient.employeeID == 0) OutlinedTextField(recipient.whatsappPhone, { recipient.whatsappPhone = it }, Modifier.fillMaxWidth(), label = phoneLabelContent, singleLine = true)
                }
            },
            confirmButton = { TextButton(close, content = closeTextButtonContent) },
            dismissButton = emptyContent,
        )
    }
}
