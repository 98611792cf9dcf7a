package co.valleto.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun PDSDayScreen(model: AppModel, page: Page) {
    val day = remember { mutableStateOf<JSONObject?>(null) }
    val shifts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val confirm = remember { mutableStateOf(false) }
    // Reruns whenever page changes. On failure the error is reported and day stays null, so the
    // list keeps showing "Cargando".
    LaunchedEffect(page) { try {
        val loaded = model.api.request("pds_day", page.fields); setDayResult(day, loaded)
        // One row per provider that is active or already has an entry for the day
        setShifts(shifts, loaded.arr("providers").mapNotNull { p -> val existing = loaded.arr("entries").firstOrNull { it.optInt("providerID") == p.optInt("id") }
            // Inactive providers are dropped unless they already have an entry for the day. New
            // rows default to 08:00–20:00 and unselected.
            if (!p.optBoolean("active") && existing == null) null
            else p.merged(obj("providerID" to p.optInt("id"), "selected" to (existing != null), "start" to (existing?.str("start") ?: "08:00"), "end" to (existing?.str("end") ?: "20:00"), "checkedIn" to (existing?.optBoolean("checkedIn") ?: false))) }
        )
    } catch(e: Exception) { model.report(e) } }
    // Editing needs both the day's own canEdit flag and the user's pds calendarEdit access.
    val canEdit = dayValue(day)?.optBoolean("canEdit") == true && model.access.child("pds").optBoolean("calendarEdit")
    LazyColumn(contentPadding = PaddingValues(16.dp)) { if (dayValue(day) == null) item { Empty("Cargando", scroll = false) }
        if (dayValue(day) != null && !canEdit) item { Banner("Vista de consulta") }
        items(shiftsValue(shifts)) { s -> Section {
            Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(s.str("name"), fontWeight = FontWeight.Bold); Text(s.str("type")) }
                Switch(checked = s.optBoolean("selected"), enabled = canEdit, onCheckedChange = { updateShiftField(shifts, s.optInt("id"), "selected", it) }) }
            Row { TextField(s.str("start"), { updateShiftField(shifts, s.optInt("id"), "start", it) }, Modifier.weight(1f), enabled = canEdit && s.optBoolean("selected"), label = { Text("Inicio") }, colors = SamuTextFieldColors()); Spacer(Modifier.width(10.dp)); TextField(s.str("end"), { updateShiftField(shifts, s.optInt("id"), "end", it) }, Modifier.weight(1f), enabled = canEdit && s.optBoolean("selected"), label = { Text("Fin") }, colors = SamuTextFieldColors()) } } }
        // Text comparison orders times correctly only for zero-padded "HH:mm", e.g. "08:00" <
        // "20:00". Save stays disabled while busy or while any selected row has a start that is
        // not before its end.
        if (canEdit) item { Button({ setSaved(confirm, true) }, enabled = !model.busy && !shiftsValue(shifts).any { it.optBoolean("selected") && it.str("start") >= it.str("end") }) { Text("Guardar programacion") } } }
    // Every row is sent as an entry, unselected ones included with selected=false. Only day is
    // replaced from the reply; shifts keep the local edits.
    if (savedValue(confirm)) Confirm("Guardar programacion", page.fields.str("date"), { setSaved(confirm, false) }) { model.runTask { setDayResult(day, model.api.request("pds_day", page.fields.merged(obj("entries" to JSONArray(shiftsValue(shifts)))))) } } }

private fun dayValue(state: MutableState<JSONObject?>): JSONObject? { return state.value }

private fun shiftsValue(state: MutableState<List<JSONObject>>): List<JSONObject> { return state.value }

private fun savedValue(state: MutableState<Boolean>): Boolean { return state.value }

private fun setSaved(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun updateShiftField(list: MutableState<List<JSONObject>>, id: Int, field: String, value: Any?) {
// Builds a new list so the state assignment is seen as a change. Every row matching id gets the
// field.
setShifts(list, shiftsValue(list).map { s -> if (s.optInt("id") == id) s.merged(obj(field to value)) else s }) }

/**
 * YearMonth rolls the year over, so January minus one month gives December of the previous year.
 */
private fun previousMonth(set: (YearMonth) -> Unit, month: YearMonth) {
set(month.minusMonths(1)) }

private fun nextMonth(set: (YearMonth) -> Unit, month: YearMonth) {
set(month.plusMonths(1)) }
