package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The chat customer's electronic invoicing data (Page "invoice_profile"): a person's names or a
 * company's name and verification digit, the billing e-mail and the document. Saving keeps a
 * profile of its own; going back drops it, and invoices use the main client's data again.
 */
@Composable
fun InvoiceProfileScreen(model: AppModel) {
    val form = remember { mutableStateOf<JSONObject?>(null) }
    var custom by remember { mutableStateOf(false) }
    fun show(result: JSONObject) {
        form.value = result.child("profile")
        custom = result.optBoolean("custom")
    }
    LaunchedEffect(model.conversation?.id) {
        try { show(model.business("invoice_profile")) } catch (e: Exception) { model.report(e) }
    }
    fun run(action: String, fields: JSONObject = JSONObject()) = model.runTask {
        val result = model.mutateBusiness(action, fields)
        show(result)
        model.notice = str(result, "message").ifBlank { null }
    }
    val profile = form.value
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (profile == null) item { LoadingIndicator() } else {
            item {
                Select("Tipo", str(profile, "personType", "person"), listOf("person" to "Persona natural", "company" to "Persona juridica")) { form.value = profile.merged(obj("personType" to it)) }
                if (str(profile, "personType") == "company") ProfileField(form, "businessName") { RazonSocialLabel() }
                else {
                    ProfileField(form, "firstNames") { NombresLabel() }
                    ProfileField(form, "lastNames") { ApellidosLabel() }
                }
                ProfileField(form, "email") { CorreoFacturacionLabel() }
                ProfileField(form, "document") { NumeroDocumentoLabel() }
                if (str(profile, "personType") == "company") ProfileField(form, "verificationDigit") { DigitoVerificacionLabel() }
            }
            item {
                Button({ run("invoice_profile_save", obj("profile" to profile)) }, Modifier.fillMaxWidth(), enabled = !model.busy) { SaveConfigurationButton() }
                if (custom) OutlinedButton({ run("invoice_profile_reset") }, Modifier.fillMaxWidth(), enabled = !model.busy) { UseMainClientButton() }
            }
        }
    }
}

/** One text field of the profile, written back under key. */
@Composable
private fun ProfileField(form: MutableState<JSONObject?>, key: String, label: @Composable () -> Unit) {
    OutlinedTextField(str(form.value, key), { form.value = (form.value ?: JSONObject()).merged(obj(key to it)) }, Modifier.fillMaxWidth(), label = label, singleLine = true)
}
