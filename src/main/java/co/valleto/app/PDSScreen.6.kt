package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Form to create a PDS: loads the selectable options, edits the fields and asks for confirmation.
@Composable
private fun PDSCreateScreen(model: AppModel) {
    var options by remember { mutableStateOf(JSONObject()) }
    // Start date is prefilled with today.
    var form by remember { mutableStateOf(obj("startDate" to today())) }
    var confirm by remember { mutableStateOf(false) }
    // The Unit key loads options once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        try {
            // A failed request or a non-object reply is reported, and options stays empty, so both
            // selects offer no entries.
            options = model.api.request("pds_options") as JSONObject
        } catch (error: Exception) {
            model.report(error)
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(listOf("firstName" to "Nombres", "lastName" to "Apellidos", "document" to "Documento", "phone" to "Telefono con indicativo")) { (key, label) ->
            OutlinedTextField(value = str(form, key), onValueChange = { form = merged(form, obj(key to it)) }, label = { Text(label) })
        }
        item {
            val selected = str(form, "documentType")
            val items = arr(options, "documents").map { str(it, "id") to str(it, "name") }
            // The chosen id is stored as an Int, while selected reads it back through str.
            Select("Tipo de documento", selected, items) { form = merged(form, obj("documentType" to it.toInt())) }
        }
        item {
            val selected = str(form, "branchID")
            val items = arr(options, "locations").map {
                str(it, "id") to "${str(it, "city")} · ${str(it, "address")}"
            }
            Select("Ciudad / ubicacion", selected, items) { form = merged(form, obj("branchID" to it.toInt())) }
        }
        item {
            val date = str(form, "startDate")
            DateField("Inicio", date) { form = merged(form, obj("startDate" to it)) }
        }
        item { Button(onClick = { confirm = true }) { Text("Crear PDS") } }
    }
    if (confirm) Confirm("Crear PDS", "${str(form, "firstName")} ${str(form, "lastName")}", { confirm = false }) { model.runTask(createPdsTask(model, form)) }
}
