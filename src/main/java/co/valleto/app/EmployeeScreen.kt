package co.valleto.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * An employee module of a domain (Page "employee" with domain and module): the employee's fields,
 * the module's inputs and actions (employee_action), the profile photo upload and, for an
 * enrollment module, the fingerprint enrollment steps.
 */
@Composable
fun EmployeeScreen(model: AppModel, page: Page) {
    val context = LocalContext.current
    val domain = str(page.fields, "domain")
    val module = str(page.fields, "module")
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var revision by remember { mutableIntStateOf(0) }
    val values = remember { mutableStateOf<Any>(JSONObject()) }
    var preparingImage by remember { mutableStateOf(false) }
    var uploadImage by remember { mutableStateOf("") }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.runTask {
            uploadEmployeePhoto(model, { preparingImage = it }, context, uri, { uploadImage = it })
            if (uploadImage.isNotBlank()) {
                model.notice = str(model.api.mutate("account_photo_save", obj("image" to uploadImage)), "message").takeIf(String::isNotBlank)
                uploadImage = ""; revision += 1
            }
        }
    }
    LaunchedEffect(revision, model.notice) {
        try { data = model.api.request("employee_actions", obj("domain" to domain, "module" to module)) } catch (error: Exception) { model.report(error) }
    }
    val loaded = data ?: return Empty("Cargando")
    val fields = arr(loaded, "fields")
    val inputs = arr(loaded, "inputs")
    val actions = arr(loaded, "actions")
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val fieldType = EmployeeFieldsContentType(EmployeeFieldsNullContentType, fields)
        items(fields.size, contentType = { fieldType(it) }) { EmployeeFieldRow(fields)(this, it) }
        item { ActionRow(if (preparingImage) "Preparando foto" else "Cambiar foto", Icons.Default.AddAPhoto, enabled = !model.busy) { pick.launch("image/*") } }
        if (loaded.optBoolean("enrollment")) item(content = enrollmentInstructionsItem)
        val inputType = EmployeeInputsContentType(EmployeeInputsNullContentType, inputs)
        items(inputs.size, contentType = { inputType(it) }) { index ->
            val input = inputs[index]
            OutlinedTextField(str(values.value as JSONObject, str(input, "id")), { values.value = merged(values.value as JSONObject, obj(str(input, "id") to it)) },
                Modifier.fillMaxWidth(), label = { Text(str(input, "label")) }, singleLine = true)
        }
        val actionType = EmployeeActionsContentType(EmployeeActionsNullContentType, actions)
        items(actions.size, contentType = { actionType(it) }) { EmployeeActionRow(actions, model, values, domain, module, context)(this, it) }
    }
}
