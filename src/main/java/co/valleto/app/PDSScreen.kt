package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.YearMonth

import org.json.JSONObject

// PDS page: checks permissions, keeps the screen state, loads the data
// and draws the list and the dialogs.
@Composable
fun PDSScreen(model: AppModel, page: Page) {
    val access = child(model.access, "pds")
    val kind = str(page.fields, "kind")
    // Every sub-page needs "view"; "calendar" and "day" share the "calendar" permission, and
    // "fingers" and "create" each need their own flag.
    if (!access.optBoolean("view") || kind in listOf("calendar", "day") && !access.optBoolean("calendar") || kind == "fingers" && !access.optBoolean("fingers") || kind == "create" && !access.optBoolean("create")) { Empty("No tienes permiso para esta opcion."); return }
    if (kind.isEmpty()) {
        LazyColumn {
            // The calendar and fingers entries are listed only when the matching permission is
            // set, so the menu matches the gate above.
            val list = listOf("assignments" to "Asignamientos por ciudad", "byProvider" to "Asignamientos por PDS", "codes" to "Codigos de asignamiento", "providers" to "Lista de PDS") + (if (access.optBoolean("calendar")) listOf("calendar" to "Calendario de asistencia") else emptyList()) + (if (access.optBoolean("fingers")) listOf("fingers" to "Huellas") else emptyList())
            items(list) { option -> ListIt(option.second, "PDS") { model.open(Page("pds", option.first)) } }
        }
        return
    }
    if (kind == "day") { PDSDayScreen(model, page); return }
    if (kind == "create") { PDSCreateScreen(model); return }
    var options by remember { mutableStateOf(JSONObject()) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    var branch by remember { mutableStateOf("0") }
    var provider by remember { mutableStateOf("0") }
    var providers by remember { mutableStateOf(listOf<JSONObject>()) }
    // Start of the current month, assuming today() returns "yyyy-MM-dd": the first eight
    // characters "yyyy-MM-" plus "01".
    var from by remember { mutableStateOf(today().take(8) + "01") }
    var to by remember { mutableStateOf(today()) }
    var finger by remember { mutableStateOf("") }
    var activeOnly by remember { mutableStateOf(true) }
    var search by remember { mutableStateOf("") }
    var loadedCode by remember { mutableStateOf("") }
    // LocalDate.parse needs today() in ISO form, or this throws on first composition.
    var month by remember { mutableStateOf(YearMonth.from(LocalDate.parse(today()))) }
    // Bumped to make the data load again.
    var reload by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var codeText by remember { mutableStateOf("") }
    var bioAction by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on Unit, so the branch list loads once per entry to the screen.
    LaunchedEffect(Unit) { try { options = model.api.request("pds_options") } catch (error: Exception) { model.report(error) } }
    // A branch change resets the provider to "0" and clears the list, so a provider from another
    // branch is never kept; only active providers are offered.
    LaunchedEffect(branch, kind) { result = null; provider = "0"; providers = emptyList(); if (kind == "byProvider" && branch != "0") try { providers = arr(model.api.request("pds_providers", obj("branchID" to branch.toInt(), "activeOnly" to true)), "providers").filter { item -> item.optBoolean("active") } } catch (error: Exception) { model.report(error) } }
    LaunchedEffect(branch, provider, from, to, month, reload) {
        // Clearing result first keeps old rows from showing under new filters. No request is sent
        // until the inputs are complete: "codes" needs a code, every other kind except
        // "assignments" needs a branch, and "byProvider" also needs a provider.
        result = null; if (kind == "codes" && loadedCode.isEmpty()) return@LaunchedEffect; if (kind != "codes" && kind != "assignments" && branch == "0") return@LaunchedEffect; if (kind == "byProvider" && provider == "0") return@LaunchedEffect
        // "assignments", "byProvider" and any other kind not listed use the assignments endpoint.
        loading = true; val endpoint = when (kind) { "fingers" -> "pds_fingers"; "providers" -> "pds_providers"; "calendar" -> "pds_calendar"; "codes" -> "pds_code"; else -> "pds_assignments" }
        // The calendar always asks for the whole shown month, from atDay(1) to atEndOfMonth(), so
        // a leap-year February ends on the 29th.
        val body = obj("branchID" to branch.toInt(), "providerID" to provider.toInt(), "from" to if (kind == "calendar") month.atDay(1).toString() else from, "to" to if (kind == "calendar") month.atEndOfMonth().toString() else to, "code" to loadedCode)
        // finally clears the spinner on failure too.
        try { result = model.api.request(endpoint, body) } catch (error: Exception) { model.report(error) } finally { loading = false }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The code lookup is not tied to a branch, so it gets no branch picker.
        if (kind != "codes") item { OptionPicker("Ubicacion", branch, { branch = it }, arr(options, "branches").map { item -> str(item, "branchID") to str(item, "name") }) }
        if (kind == "byProvider") item { OptionPicker("PDS", provider, { provider = it }, providers.map { item -> str(item, "providerID") to str(item, "name") }) }
        if (kind == "fingers") item { OutlinedTextField(finger, { finger = it }, label = { Text("Numero de serie") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        if (kind == "codes") item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                OutlinedTextField(search, { search = it }, label = { Text("Codigo de asignamiento") }, singleLine = true, modifier = Modifier.weight(1f))
                TextButton({ loadedCode = search.trim() }) { Text("Consultar") }
            }
        }
        if (kind == "providers") item { Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(activeOnly, { activeOnly = it }); Text("Solo activos") } }
        if (kind == "calendar") item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                TextButton({ month = month.minusMonths(1) }) { Text("<") }
                Text(month.toString(), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                TextButton({ month = month.plusMonths(1) }) { Text(">") }
            }
        } else if (kind != "codes") item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(from, { from = it }, label = { Text("Desde") }, modifier = Modifier.weight(1f))
                OutlinedTextField(to, { to = it }, label = { Text("Hasta") }, modifier = Modifier.weight(1f))
            }
        }
        if (loading) item { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() } }
        // A missing result reads as an empty object, so every rows lookup below yields an empty
        // list.
        val data = result ?: JSONObject()
        val rows = when (kind) {
            "calendar" -> arr(data, "days"); "codes" -> arr(data, "details"); "fingers" -> arr(data, "fingers")
            "assignments", "byProvider" -> arr(data, "assignments")
            else -> arr(data, "providers")
        }.filter { item -> !(kind == "providers" && activeOnly && !item.optBoolean("active")) }
        // The empty message is hidden while loading, so it doesn't flash before data arrives.
        if (rows.isEmpty() && !loading) item { Text("Sin registros.") }
        items(rows) { item ->
            Card(Modifier.fillMaxWidth().clickable {
                // Calendar rows open that day's page, finger rows do nothing, and the rest open
                // the detail dialog.
                when (kind) {
                    "calendar" -> model.open(Page("pds", "day"), str(item, "date"))
                    "fingers" -> Unit
                    else -> { detail = item; codeText = str(item, "code") }
                }
            }) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(str(item, if (kind == "calendar") "date" else "name"), fontWeight = FontWeight.Bold)
                    if (kind == "fingers") Row {
                        // The row is parsed into a fresh object before "kind" is set, so the
                        // listed row itself is not changed.
                        TextButton({ bioAction = JSONObject(item.toString()).put("kind", "create") }) { Text("Registrar") }
                        TextButton({ bioAction = JSONObject(item.toString()).put("kind", "delete") }) { Text("Eliminar") }
                    }
                }
            }
        }
    }
    // Saving closes the dialog and bumps reload to fetch the list again.
    detail?.let { item ->
        AlertDialog({ detail = null }, confirmButton = { TextButton({ detail = null; reload++ }) { Text("Guardar") } }, dismissButton = { TextButton({ detail = null }) { Text("Cancelar") } }, title = { Text("PDS") }, text = {
            Column {
                // Falls back to the row's name when it has no provider field.
                Text(str(item, "provider", str(item, "name")))
                OutlinedTextField(codeText, { codeText = it }, label = { Text("Codigo") })
            }
        })
    }
    bioAction?.let { action ->
        Confirm(if (str(action, "kind") == "delete") "Eliminar huella" else "Registrar huella", "Confirma el PDS y la ubicacion antes de continuar.", { bioAction = null }) { model.runTask { reload++ } }
    }
}

@Composable
private fun OptionPicker(title: String, code: String, onSelect: (String) -> Unit, items: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        // Shows the label whose code matches; an unknown code shows an empty field.
        OutlinedTextField(items.firstOrNull { term -> term.first == code }?.second.orEmpty(), {}, readOnly = true, label = { Text(title) }, modifier = Modifier.fillMaxWidth())
        // This overlay takes the taps, since the read-only field would otherwise handle them
        // itself.
        Box(Modifier.matchParentSize().clickable { open = !open })
        DropdownMenu(open, { open = false }) {
            items.forEach { group -> DropdownMenuItem(text = { Text(group.second) }, onClick = { onSelect(group.first); open = false }) }
        }
    }
}
