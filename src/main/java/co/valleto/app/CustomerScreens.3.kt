package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun RecordScreen(model: AppModel, page: Page) {
    val kind = page.fields.str("kind")
    val data = page.data
    // optInt yields 0 when the data has no "id".
    val id = data.optInt("id")
    val context = LocalContext.current
    // Keyed to page, so the loaded detail, permissions and confirm result start empty again for
    // each new page.
    val detail = remember(page) { mutableStateOf(JSONObject()) }
    val permissions = remember(page) { mutableStateOf(JSONObject()) }
    val confirmResult = remember(page) { mutableStateOf<JSONObject?>(null) }
    // These have no key, so they keep their values when the page changes while this screen stays
    // composed.
    val action = remember { mutableStateOf("") }
    val confirmInput = remember { mutableStateOf("") }
    val inputText = remember { mutableStateOf("") }
    val balanceDialog = remember { mutableStateOf(false) }
    val amount = remember { mutableStateOf("") }
    val paymentBalance = remember { mutableStateOf(JSONObject()) }
    // Loads the permissions, and the record detail for sales and gifts.
    LaunchedEffect(page) {
        // If the first call fails, detail stays an empty object; if the second fails, the
        // permissions are already set.
        try {
            permissions.value = child(model.business("business_permissions"), "permissions")
            if (listOf("pos", "gifts").contains(kind)) {
                detail.value = model.business(if (kind == "pos") "pos_detail" else "gift_detail", obj("recordID" to id))
            }
        } catch (e: Exception) {
            model.report(e)
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        buildContent(kind, data, detail, permissions, model, action, context, id, paymentBalance, amount, balanceDialog, confirmResult, inputText, confirmInput)
    }
    // An empty action means no dialog, and dismissing resets it to empty.
    action.value.takeIf { it.isNotEmpty() }?.let { current ->
        Confirm("Confirmar", if (current.startsWith("send_")) "Se enviara el documento a esta conversacion." else "Esta operacion modifica ${data.str("title")}. Revisa las condiciones antes de confirmar.", { action.value = "" }, {
            confirmAction(model, current, kind, id, confirmResult, confirmInput)
        })
    }
    // The confirm button is disabled while busy or while the amount's pesos() is null. The balance
    // shows 0.0 when "pending" is absent.
    if (balanceDialog.value) AlertDialog(onDismissRequest = { balanceDialog.value = false }, confirmButton = { TextButton(onClick = { model.runTask { payBalance(model, id, amount, balanceDialog) } }, enabled = !model.busy && amount.value.pesos() != null) { Text(stringResource(R.string.done)) } }, dismissButton = { TextButton(onClick = { balanceDialog.value = false }) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.pay_balance)) }, text = { Column { KeyValue("Saldo", paymentBalance.value.optDouble("pending", 0.0).money()); OutlinedTextField(amount.value, { amount.value = it }, label = { Text(stringResource(R.string.amount)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)) } })
}
