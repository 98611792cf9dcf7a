/*
 * Draws the PDS section of the app in Jetpack Compose: a menu of report kinds, then for the chosen
 * kind a filter bar, a list filled from the API and dialogs that confirm each change. PDSScreen
 * owns nearly all the state as remembered MutableState holders and passes those holders down to
 * helpers such as filterBar, enrollSection, searchButton and daySection, which read and write them
 * through the small accessor functions. A LaunchedEffect keyed on the filters and on a reload
 * counter fetches the list again whenever any of them changes. Writes go through model.runTask and
 * api.mutate and then bump that counter. The day schedule and the create form are separate
 * screens, chosen by the page's "kind" field, and the file also holds two month grids and a time
 * picker field.
 */
package co.valleto.app

import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

// PDS page: checks permissions, keeps the screen state, loads the data
// and draws the list and the dialogs.
@Composable
fun PDSScreen(model: AppModel, page: Page) {
    val access = child(model.access, "pds")
    val kind = str(page.fields, "kind")
    // Every kind needs "view". The "calendar" and "day" kinds also need "calendar", "fingers"
    // needs "fingers" and "create" needs "create". Because && binds tighter than ||, each kind
    // test is paired only with its own flag.
    if (!access.optBoolean("view") || kind in listOf("calendar", "day") && !access.optBoolean("calendar") || kind == "fingers" && !access.optBoolean("fingers") || kind == "create" && !access.optBoolean("create")) { Empty("No tienes permiso para esta opcion."); return }
    // An empty kind means the menu page. Each entry opens a page whose kind is the entry's key.
    if (kind.isEmpty()) {
        LazyColumn {
            // The first four entries are always listed. Calendar and fingerprints are added only
            // when the matching permission is set, so the menu has four to six entries.
            val list = listOf("assignments" to "Asignamientos por ciudad", "byProvider" to "Asignamientos por PDS", "codes" to "Codigos de asignamiento", "providers" to "Lista de PDS") + (if (access.optBoolean("calendar")) listOf("calendar" to "Calendario de asistencia") else emptyList()) + (if (access.optBoolean("fingers")) listOf("fingers" to "Huellas") else emptyList())
            items(list.size, PdsBlockKey({ it.first }, list), PdsBlockContentType(PdsBlockNullContentType, list), PdsBlockAction(list, model))
        }
        return
    }
    // These two kinds return before any state below is remembered, so their screens keep their own
    // state.
    if (kind == "day") { PDSDayScreen(model, page); return }
    if (kind == "create") { PDSCreateScreen(model); return }
    // Holds the pds_options response. filterBar reads its "locations" from here.
    val optionsState = remember { mutableStateOf(JSONObject()) }; var options by optionsState
    var result by remember { mutableStateOf<JSONObject?>(null) }
    // "0" means no location is chosen. The load effect waits for a real location, except for the
    // "codes" and "assignments" kinds.
    val branchState = remember { mutableStateOf("0") }; var branch by branchState
    val providerState = remember { mutableStateOf("0") }; var provider by providerState
    val providersState = remember { mutableStateOf(listOf<JSONObject>()) }; var providers by providersState
    // LocalDate.parse(today()) on the line below requires today() to be ISO yyyy-MM-dd. take(8)
    // therefore keeps "yyyy-MM-", and appending "01" gives the first day of the current month,
    // e.g. yyyy-MM-17 becomes yyyy-MM-01.
    val fromState = remember { mutableStateOf(today().take(8) + "01") }; var from by fromState
    val toState = remember { mutableStateOf(today()) }; var to by toState
    var finger by remember { mutableStateOf("") }
    var activeOnly by remember { mutableStateOf(true) }
    val searchState = remember { mutableStateOf("") }; var search by searchState
    // Set only by the search button of the "codes" kind. While it is empty, the load effect does
    // nothing for that kind.
    var loadedCode by remember { mutableStateOf("") }
    // The month shown by the calendar kind. Its first and last days become the request range.
    val monthState = remember { mutableStateOf(YearMonth.from(LocalDate.parse(today()))) }; var month by monthState
    // Bumped to make the data load again.
    var reload by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var codeText by remember { mutableStateOf("") }
    var bioAction by remember { mutableStateOf<JSONObject?>(null) }
    // enrollSection writes an enroll request here. The effect below moves it into bioAction.
    val enroll = remember { mutableStateOf(JSONObject()) }
    // The assignment picked for deletion. A non-null value opens the deletion dialog, and reason
    // holds the text typed there.
    val removal = remember { mutableStateOf<JSONObject?>(null) }
    val reason = remember { mutableStateOf("") }
    // A plain JSONObject, not Compose state. PdsSearchTask fills it in place, and the searches
    // counter is what makes the results redraw.
    val found = remember { JSONObject() }
    val chosen = remember { mutableStateOf<JSONObject?>(null) }
    val searches = remember { mutableIntStateOf(0) }
    // enrollSection stores its request; the confirmation below takes it.
    LaunchedEffect(enroll.value) { if (enroll.value.has("kind")) { bioAction = enroll.value; enroll.value = JSONObject() } }
    // Runs once. On failure the error is reported and options stays empty, so the location select
    // offers only its placeholder.
    LaunchedEffect(Unit) { try { options = model.api.request("pds_options") } catch (error: Exception) { model.report(error) } }
    // A change of location or kind clears the result and the provider choice. For byProvider with
    // a real location, it then reloads the provider list and keeps only the entries marked active.
    LaunchedEffect(branch, kind) { result = null; provider = "0"; providers = emptyList(); if (kind == "byProvider" && branch != "0") try { providers = arr(model.api.request("pds_providers", obj("branchID" to branch.toInt(), "activeOnly" to true)), "providers").filter { item -> item.optBoolean("active") } } catch (error: Exception) { model.report(error) } }
    // Every filter, the month, the reload counter and the loaded code are keys, so changing any of
    // them cancels a running load and starts a new one.
    LaunchedEffect(branch, provider, from, to, month, reload, loadedCode) {
        // result is cleared first so stale rows vanish. The guards then stop the load when "codes"
        // has no loaded code, when any other kind except "assignments" has no location, or when
        // byProvider has no provider.
        result = null; if (kind == "codes" && loadedCode.isEmpty()) return@LaunchedEffect; if (kind != "codes" && kind != "assignments" && branch == "0") return@LaunchedEffect; if (kind == "byProvider" && provider == "0") return@LaunchedEffect
        // Both "assignments" and "byProvider" fall through to pds_assignments. They differ only in
        // the providerID carried by the body.
        loading = true; val endpoint = when (kind) { "fingers" -> "pds_fingers"; "providers" -> "pds_providers"; "calendar" -> "pds_calendar"; "codes" -> "pds_code"; else -> "pds_assignments" }
        // The body always carries every field. A "0" selection is sent as the number 0. For the
        // calendar the range is the whole month, e.g. from day 1 to day 29 for a leap-year
        // February.
        val body = obj("branchID" to branch.toInt(), "providerID" to provider.toInt(), "from" to if (kind == "calendar") month.atDay(1).toString() else from, "to" to if (kind == "calendar") month.atEndOfMonth().toString() else to, "code" to loadedCode)
        // finally clears the spinner even when the request throws.
        try { result = model.api.request(endpoint, body) } catch (error: Exception) { model.report(error) } finally { loading = false }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (kind != "codes") item { filterBar(kind, branchState, optionsState, providerState, providersState, fromState, toState, this) }
        if (kind == "fingers") item { OutlinedTextField(finger, { finger = it }, label = { Text("Numero de serie") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        // The provider choices for enrolment come from the "providers" array of the fingers
        // result.
        if (kind == "fingers") item { enrollSection(result ?: JSONObject(), model, providerState, enroll, this) }
        if (kind == "codes") item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                OutlinedTextField(search, { search = it }, label = ComposableSingletons.codeFieldLabel, singleLine = true, modifier = Modifier.weight(1f))
                // The button is enabled only when assignmentCode accepts the typed text. Setting
                // loadedCode then starts the load through the effect's key.
                TextButton({ loadedCode = assignmentCode(search).orEmpty() }, enabled = assignmentCode(search) != null, content = ComposableSingletons.searchButtonContent)
            }
        }
        // The box filters the loaded providers on the client, in the rows filter below. It causes
        // no new request.
        if (kind == "providers") item { Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(activeOnly, { activeOnly = it }); Text("Solo activos") } }
        if (kind == "providers") item {
            if (access.optBoolean("create")) Button({ model.openPdsPage("Nuevo PDS", "create") }, content = ComposableSingletons.newPdsButtonContent)
            OutlinedTextField(search, { search = it }, label = ComposableSingletons.searchText, singleLine = true, modifier = Modifier.fillMaxWidth())
            searchButton(model, found, searchState, chosen, searches)
            // Reading the counter makes this item depend on it. Each finished search bumps it, so
            // the in-place results in found are read again.
            if (readPdsCount(searches) > 0) arr(found, "results").forEach { person -> Text("${str(person, "name")} · ${str(person, "document")}") }
        }
        if (kind == "calendar") item { daySection(result ?: JSONObject(), model, monthState, branchState, this) }
        if (loading) item(content = ComposableSingletons.loadingItem)
        val data = result ?: JSONObject()
        // The array that feeds the list is picked by kind, and a missing result gives an empty
        // list. Inactive entries are dropped only for "providers" while activeOnly is set.
        val rows = when (kind) {
            "calendar" -> arr(data, "days"); "codes" -> arr(data, "details"); "fingers" -> arr(data, "fingers")
            "assignments", "byProvider" -> arr(data, "assignments")
            else -> arr(data, "providers")
        }.filter { item -> !(kind == "providers" && activeOnly && !item.optBoolean("active")) }
        // Hidden while loading, so the empty message does not flash before data arrives.
        if (rows.isEmpty() && !loading) item { Text("Sin registros.") }
        // The removal and reason holders are passed into each assignment row. Its delete action
        // can therefore open the dialog below with an empty reason.
        if (kind == "assignments" || kind == "byProvider") items(rows.size, PdsRowKey({ it.optInt("id") }, rows), PdsRowContentType(PdsRowNullContentType, rows), PdsRowContent(rows, kind, removal, reason))
        else if (kind == "codes") items(rows) { booking -> PDSBookingRow(model, loadedCode, booking, { removal.value = it; reason.value = "" }) { reload++ } }
        else if (kind != "calendar") items(rows) { item ->
            Card(Modifier.fillMaxWidth().clickable {
                // Tapping a fingerprint card does nothing, since its actions are the two buttons.
                // For the other kinds, a tap opens the detail dialog with the row's code.
                when (kind) {
                    "calendar" -> model.push(Page("pds", str(item, "date"), obj("kind" to "day", "branchID" to branch.toInt(), "date" to str(item, "date"))))
                    "fingers" -> Unit
                    else -> { detail = item; codeText = str(item, "code") }
                }
            }) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(str(item, if (kind == "calendar") "date" else "name"), fontWeight = FontWeight.Bold)
                    if (kind == "fingers") Row {
                        // The row is copied through toString before put, so adding "kind" leaves
                        // the object inside result unchanged.
                        TextButton({ bioAction = JSONObject(item.toString()).put("kind", "create") }, content = ComposableSingletons.startEnrollmentButtonContent)
                        TextButton({ bioAction = JSONObject(item.toString()).put("kind", "delete") }, content = ComposableSingletons.deleteFingerprintButtonContent)
                    }
                }
            }
        }
    }
    // Saving closes the dialog and bumps reload, which fetches the list again.
    detail?.let { item ->
        AlertDialog({ detail = null }, confirmButton = { TextButton({ detail = null; reload++ }) { Text("Guardar") } }, dismissButton = { TextButton({ detail = null }) { Text("Cancelar") } }, title = { Text("PDS") }, text = {
            Column {
                Text(str(item, "provider", str(item, "name")))
                OutlinedTextField(codeText, { codeText = it }, label = { Text("Codigo") })
            }
        })
    }
    // bioAction carries kind "enroll" from enrollSection, or "create" or "delete" from a card.
    // Only "delete" gets the removal title.
    bioAction?.let { action ->
        Confirm(if (str(action, "kind") == "delete") "Eliminar huella" else "Registrar huella", "Confirma el PDS y la ubicacion antes de continuar.", { bioAction = null }) {
            // The action is merged with the chosen location and the typed serial number. reload is
            // bumped only after the mutation returns.
            model.runTask { model.api.mutate("pds_fingers", action.merged(obj("branchID" to branch.toInt(), "serial" to finger))); reload++ }
        }
    }
    // The confirm button clears removal before the task runs, which closes the dialog. The
    // captured item and the current reason text are what get sent.
    removal.value?.let { item ->
        AlertDialog({ removal.value = null }, title = ComposableSingletons.deleteAssignmentTitle, text = { OutlinedTextField(reason.value, { reason.value = it }, label = ComposableSingletons.reasonLabel) },
            confirmButton = { TextButton({ removal.value = null; model.runTask { model.api.mutate("pds_assignment_delete", obj("assignmentID" to item.optInt("id"), "reason" to reason.value)); reload++ } }, content = ComposableSingletons.deleteAssignmentButtonContent) },
            dismissButton = { TextButton({ removal.value = null }) { Text("Cancelar") } })
    }
}

@Composable
private fun OptionPicker(title: String, code: String, onSelect: (String) -> Unit, items: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    // The open flag is remembered per picker, so each picker's menu opens on its own.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        // Shows the label whose code matches. With no match the field is empty.
        OutlinedTextField(items.firstOrNull { option -> option.first == code }?.second.orEmpty(), {}, readOnly = true, label = { Text(title) }, modifier = Modifier.fillMaxWidth())
        // This transparent box over the read-only field takes the taps, so the menu toggles
        // instead of the field taking focus.
        Box(Modifier.matchParentSize().clickable { open = !open })
        DropdownMenu(open, { open = false }) {
            items.forEach { option -> DropdownMenuItem(text = { Text(option.second) }, onClick = { onSelect(option.first); open = false }) }
        }
    }
}

// One entry of the PDS menu: the option's title over a small caption; a tap runs onClick.
@Composable
private fun PdsMenuEntry(title: String, caption: String, onClick: () -> Unit) {
    ListItem(headlineContent = { Text(title) }, supportingContent = { Text(caption) }, modifier = Modifier.clickable(onClick = onClick))
}

// Opens the PDS sub-page named by key, titled with its menu title.
internal fun AppModel.openPdsPage(title: String, key: String) {
    push(Page("pds", title, obj("kind" to key)))
}

enum class PDSMascot { Normal, Laughing, Sleeping }

enum class PDSCalendarFilter(val label: String, val type: String?) {
    All("All", null),
    Exam("Exams", "Exam"),
    Trip("Trips", "Special Trip"),
    College("College Days", "College Shut Down")
}

enum class PDSExamFilter(val label: String) {
    All("All Exams"),
    Past("Past"),
    NextWeek("Next Week"),
    NextMonth("Next Month"),
    Next3Months("Next 3 Months")
}

enum class PDSAssignmentFilter(val label: String, val status: String?) {
    All("All", null),
    Upcoming("Upcoming", "Upcoming"),
    Completed("Completed", "Completed")
}

/**
 * All lists exactly the four statuses the other entries hold one by one.
 */
enum class PDSAttendanceFilter(val label: String, val statuses: Set<String>) {
    All("All", setOf("Attended", "Absent", "Cross", "Doubt")),
    Attended("Attended", setOf("Attended")),
    Absent("Absent", setOf("Absent")),
    Cross("Cross", setOf("Cross")),
    Doubt("Doubt", setOf("Doubt"))
}

private data class PDSAnnouncementCategory(
    val key: String,
    val title: String,
    val description: String
)

private data class PDSAssistantExchange(
    val prompt: String,
    val answer: String,
    val timestamp: String
)

private data class DecisionNode(val question: String, val yesNode: DecisionNode? = null, val noNode: DecisionNode? = null, val result: String? = null) {
    /**
     * A node with only one child is not a leaf.
     */
    val isLeaf: Boolean get() = yesNode == null && noNode == null
}

// Small readers and writers for the Compose state values used by the screen.
private fun readSelectedPdsJson(state: MutableState<JSONObject>): JSONObject = state.value
private fun readPdsJson(state: MutableState<JSONObject>): JSONObject = state.value

internal fun readPdsText(state: MutableState<String>): String = state.value
private fun readPdsTitle(state: MutableState<String>): String = state.value
private fun readPdsItems(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun readPdsDate(state: MutableState<String>): String = state.value
private fun readPdsStatus(state: MutableState<String>): String = state.value
private fun readPdsLabel(state: MutableState<String>): String = state.value
private fun readPdsFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePdsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPdsNote(state: MutableState<String>): String = state.value

internal fun readPdsCode(state: MutableState<String>): String = state.value
private fun readPdsMonth(state: MutableState<YearMonth>): YearMonth = state.value

/**
 * Reading intValue during composition subscribes the caller, so each change to the counter
 * recomposes it.
 */
internal fun readPdsCount(state: MutableIntState): Int = state.intValue

private fun readPdsEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writePdsEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPdsDetail(state: MutableState<JSONObject>): JSONObject = state.value


internal fun readPdsKey(state: MutableState<String>): String = state.value

private fun readPdsSummary(state: MutableState<JSONObject>): JSONObject = state.value

private fun readBranchId(state: MutableState<String>): String = state.value

private fun setBranchId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readProviderId(state: MutableState<String>): String = state.value

private fun setProviderId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readProviders(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readSearch(state: MutableState<String>): String = state.value

private fun setFromDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setToDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMonth(state: MutableState<YearMonth>, value: YearMonth) {
    state.value = value
}

private fun setSelectedEnrollment(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun setSelectedJson(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

@Composable fun PDSBookingRow(model:AppModel,code:String,booking:JSONObject,remove:(JSONObject)->Unit,refresh:()->Unit){
    // Remembered per row. "0" is the placeholder and keeps the approve button disabled.
    var selectedProvider by remember{mutableStateOf("0")}
    var confirmOpen by remember{mutableStateOf(false)}
    val assigned=arr(booking,"assigned")
    // Active providers that are not yet assigned to this booking
    val options=arr(booking,"providers").filter{it.optBoolean("active") && assigned.none{assignment-> assignment.optInt("providerID")==it.optInt("id")}}
    Column {
        SectionTitle(str(booking,"service"))
        Text("Reserva #${booking.optInt("id")} · POS #${booking.optInt("posID")}")
        Text(str(booking,"date"))
        KeyValue("Saldo",money(booking.optDouble("balance",0.0)))
        // Only unpaid assignments get the delete icon. Paid ones cannot be removed from this row.
        assigned.forEach{assignment->
            Row(verticalAlignment=Alignment.CenterVertically){Text(str(assignment,"name"),modifier=Modifier.weight(1f));if(!assignment.optBoolean("paid"))IconButton({remove(assignment)}, content = ComposableSingletons.deleteAssignmentIcon)}
        }
        // Assigning is offered only when the balance is at most 0.005, which absorbs rounding, and
        // when capacity is not yet filled. For example, a balance of 0.004 with 1 of 2 places
        // taken qualifies. A missing balance defaults to 1.0 and a missing capacity to 0, and
        // either one hides the controls.
        if(booking.optDouble("balance",1.0)<=0.005&&assigned.size<booking.optInt("capacity")){
            Select("PDS",selectedProvider, listOf("0" to "Seleccionar")+options.map{str(it,"id") to str(it,"name")}) { selectedProvider=it }
            KeyValue("Pago por PDS",money(booking.optDouble("commission",0.0)))
            // Disabled until a real provider is picked, and also while any task runs.
            Button({confirmOpen=true},enabled=selectedProvider!="0"&&!model.busy){Text("Aprobar asignación")}
        }
        HorizontalDivider()
    }
    // The selection is passed as a lambda, so the task reads whatever provider is chosen when it
    // runs.
    if(confirmOpen)Confirm("Asignar PDS","Reserva #${booking.optInt("id")}",{confirmOpen=false}){model.runTask{pdsBookingRowAssign(model,code,booking,refresh){selectedProvider}}}
}

// Assigns the chosen PDS to the booking found by the assignment code, then lets the caller reload.
private suspend fun pdsBookingRowAssign(model: AppModel, code: String, booking: JSONObject, refresh: () -> Unit, selected: () -> String) {
    // The selected id is the "0"-or-id string from the select. The button guard ensures it is a
    // real id here.
    model.api.mutate("pds_assign", obj("code" to code, "reservationID" to booking.optInt("id"), "providerID" to selected().toInt()))
    refresh()
}

// Month calendar grid: a header with month navigation, weekday labels and one row per week,
// with a tappable cell for each day that shows its count.

/** Calendario mensual con el recuento de cada día. */
@Composable
fun MonthGrid(
    month: YearMonth,
    days: List<JSONObject>,
    move: (YearMonth) -> Unit,
    select: (String) -> Unit,
) {
    Column {
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            // The arrows only call move with the adjacent month. The caller decides whether the
            // grid changes.
            IconButton(onClick = { move(month.minusMonths(1)) }, content = ComposableSingletons.previousMonthIcon)
            Text(month.toString(), Modifier.weight(1f))
            IconButton(onClick = { move(month.plusMonths(1)) }, content = ComposableSingletons.nextMonthIcon)
        }
        Row(Modifier) {
            // Labels run Sunday to Saturday, matching the Sunday-first offset below.
            listOf("D", "L", "M", "X", "J", "V", "S").forEach { Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { Text(it) } }
        }
        // Sunday-first column of the first day of the month
        val firstOffset = (month.atDay(1).dayOfWeek.value % 7)
        // This is a ceiling division over the leading blanks plus the days. For example, a 31-day
        // month starting on Saturday has offset 6, giving (6+31+6)/7 = 6 rows.
        val weeks = ((firstOffset + month.lengthOfMonth()) + 6) / 7
        repeat(weeks) { week ->
            Row(Modifier) {
                repeat(7) { weekday ->
                    val dayNumber = week * 7 + weekday - firstOffset + 1
                    if (dayNumber in 1..month.lengthOfMonth()) {
                        val date = month.atDay(dayNumber).toString()
                        // The count comes from the first entry whose "date" equals the cell's ISO
                        // date. A day with no entry counts 0 and shows no number.
                        val count = days.firstOrNull { it.str("date") == date }?.optInt("count") ?: 0
                        Column(
                            Modifier.weight(1f).height(58.dp).padding(2.dp).background(if (count > 0) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant).clickable { select(date) },
                            Arrangement.Center,
                            Alignment.CenterHorizontally,
                        ) { Text(dayNumber.toString()); Text(if (count > 0) count.toString() else "", style = MaterialTheme.typography.labelSmall) }
                    } else {
                        Spacer(Modifier.weight(1f).height(58.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun PDSDayScreen(model: AppModel, page: Page) {
    val day = remember { mutableStateOf<JSONObject?>(null) }
    val shifts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val confirm = remember { mutableStateOf(false) }
    // Keyed on the page, so the day is fetched again only when a different day page is shown.
    LaunchedEffect(page) { try {
        val loaded = model.api.request("pds_day", page.fields); setDayResult(day, loaded)
        // One row per provider that is active or already has an entry for the day
        setShifts(shifts, loaded.arr("providers").mapNotNull { provider -> val existing = loaded.arr("entries").firstOrNull { it.optInt("providerID") == provider.optInt("id") }
            if (!provider.optBoolean("active") && existing == null) null
            else provider.merged(obj("providerID" to provider.optInt("id"), "selected" to (existing != null), "start" to (existing?.str("start") ?: "08:00"), "end" to (existing?.str("end") ?: "20:00"), "checkedIn" to (existing?.optBoolean("checkedIn") ?: false))) }
        )
    } catch(e: Exception) { model.report(e) } }
    // Editing needs both the server's canEdit for the day and the local calendarEdit permission.
    val canEdit = dayValue(day)?.optBoolean("canEdit") == true && model.access.child("pds").optBoolean("calendarEdit")
    LazyColumn(contentPadding = PaddingValues(16.dp)) { if (dayValue(day) == null) item(content = ComposableSingletons.scheduleLoadingItem)
        if (dayValue(day) != null && !canEdit) item(content = ComposableSingletons.readOnlyNotice)
        items(shiftsValue(shifts)) { shift -> Section {
            Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(shift.str("name"), fontWeight = FontWeight.Bold); Text(shift.str("type")) }
                Switch(checked = shift.optBoolean("selected"), enabled = canEdit, onCheckedChange = { updateShiftField(shifts, shift.optInt("id"), "selected", it) }) }
            // The time fields are editable only for a selected shift on an editable day.
            Row { TextField(shift.str("start"), { updateShiftField(shifts, shift.optInt("id"), "start", it) }, Modifier.weight(1f), enabled = canEdit && shift.optBoolean("selected"), label = { Text("Inicio") }, colors = SamuTextFieldColors()); Spacer(Modifier.width(10.dp)); TextField(shift.str("end"), { updateShiftField(shifts, shift.optInt("id"), "end", it) }, Modifier.weight(1f), enabled = canEdit && shift.optBoolean("selected"), label = { Text("Fin") }, colors = SamuTextFieldColors()) } } }
        // Saving is blocked while any selected shift has its start not before its end. The text
        // comparison orders zero-padded HH:mm correctly, e.g. "09:00" < "17:30", but not unpadded
        // times such as "9:00".
        if (canEdit) item { Button({ setConfirm(confirm, true) }, enabled = !model.busy && !shiftsValue(shifts).any { it.optBoolean("selected") && it.str("start") >= it.str("end") }, content = ComposableSingletons.saveScheduleButtonContent) } }
    // Every row, selected or not, is sent as "entries" along with the page fields. The response
    // replaces the day, while shifts keeps its edited rows because the load effect is keyed only
    // on page.
    if (confirmValue(confirm)) Confirm("Guardar programacion", page.fields.str("date"), { setConfirm(confirm, false) }) { model.runTask { setDayResult(day, model.api.request("pds_day", page.fields.merged(obj("entries" to JSONArray(shiftsValue(shifts)))))) } } }

private fun dayValue(state: MutableState<JSONObject?>): JSONObject? { return state.value }

private fun shiftsValue(state: MutableState<List<JSONObject>>): List<JSONObject> { return state.value }

private fun confirmValue(state: MutableState<Boolean>): Boolean { return state.value }

private fun setConfirm(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun setDayResult(state: MutableState<JSONObject?>, value: JSONObject) {
    state.value = value
}

private fun setShifts(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

private fun updateShiftField(list: MutableState<List<JSONObject>>, id: Int, field: String, value: Any?) {
// A new list is built with a merged copy of the matching shift. The changed list value is what
// updates the state, and other rows stay as they were.
setShifts(list, shiftsValue(list).map { shift -> if (shift.optInt("id") == id) shift.merged(obj(field to value)) else shift }) }

private fun previousMonth(set: (YearMonth) -> Unit, month: YearMonth) {
set(month.minusMonths(1)) }

private fun nextMonth(set: (YearMonth) -> Unit, month: YearMonth) {
set(month.plusMonths(1)) }

// A full-width note over the list, e.g. that the day is read-only.
@Composable
private fun Banner(text: String) {
    Surface(Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSecondaryContainer)
    }
}

// A card that groups one provider's rows in the day schedule.
@Composable
private fun Section(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp), content = content)
    }
}

// Text field colours for fields set on a card: the card shows through instead of a filled box.
@Composable
private fun SamuTextFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = Color.Transparent
)

// Form to create a PDS: loads the selectable options, edits the fields and asks for confirmation.
@Composable
private fun PDSCreateScreen(model: AppModel) {
    var options by remember { mutableStateOf(JSONObject()) }
    // The form starts with only startDate set to today. The other fields are added as they are
    // edited.
    var form by remember { mutableStateOf(obj("startDate" to today())) }
    var confirm by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        try {
            // A failed request is reported, and options stays empty, so both selects offer no
            // entries.
            options = model.api.request("pds_options")
        } catch (error: Exception) {
            model.report(error)
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each text field writes its own key through merged, and the form state is replaced by the
        // result.
        items(listOf("firstName" to "Nombres", "lastName" to "Apellidos", "document" to "Documento", "phone" to "Telefono con indicativo")) { (key, label) ->
            OutlinedTextField(value = str(form, key), onValueChange = { form = merged(form, obj(key to it)) }, label = { Text(label) })
        }
        item {
            val selected = str(form, "documentType")
            val items = arr(options, "documents").map { str(it, "id") to str(it, "name") }
            // The select works on string codes, while the form stores the chosen id as an Int. str
            // reads it back for display.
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
        item { Button(onClick = { confirm = true }, content = ComposableSingletons.createPdsButtonContent) }
    }
    // The task is built when confirming, so it sends the form as it stands at that moment.
    if (confirm) Confirm("Crear PDS", "${str(form, "firstName")} ${str(form, "lastName")}", { confirm = false }) { model.runTask(createPdsTask(model, form)) }
}

// Sends the new PDS, then leaves the form with a notice.
private fun createPdsTask(model: AppModel, form: JSONObject): suspend () -> Unit = {
    model.api.mutate("pds_create", form)
    model.back()
    model.notice = "PDS creado."
}

// Calendar grid for one month; days with bookings are highlighted and marked with a dot.
@Composable fun BookingMonthGrid(month: YearMonth, bookings: List<JSONObject>, onSelectDay: (YearMonth) -> Unit, onDrop: (String) -> Unit) {
    // Bookings are grouped by the local date of their slot start. Slots that fail to parse land
    // under null and are dropped. Only the presence of a key is used below.
    val counts = bookings.groupBy { parseSlot(str(it, "slot"))?.startAt?.toLocalDate() }.filterKeys { it != null }.mapValues { it.value.size }
    Column {
        Row {
            // DayOfWeek.values() runs Monday to Sunday, matching the Monday-first leading offset.
            DayOfWeek.values().forEach { day ->
                Text(
                    day.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        val leading = month.atDay(1).dayOfWeek.value - 1   // Mon=0..Sun=6
        val total = month.lengthOfMonth()
        // Same ceiling division as MonthGrid. For example, 2 leading blanks and 30 days give
        // (2+30+6)/7 = 5 rows.
        val rows = (leading + total + 6) / 7
        val today = LocalDate.now()
        for (row in 0 until rows) {
            Row {
                for (col in 0 until 7) {
                    val day = row * 7 + col - leading + 1
                    val date = if (day in 1..total) month.atDay(day) else null
                    val hasBookings = date != null && counts.containsKey(date)
                    // Every non-null date here was built from month, so inMonth is true whenever
                    // date is set.
                    val inMonth = date != null && inRange(date, month, endInclusive = true)
                    // Past days of the month are shown but cannot be tapped. Today and later days
                    // can be.
                    val selectable = date != null && inMonth && date >= today
                    Box(
                        Modifier
                            .weight(1f)
                            .padding(3.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                when {
                                    // Days with bookings take the highlight colour ahead of the
                                    // today colour.
                                    hasBookings -> MaterialTheme.colorScheme.primaryContainer
                                    date == today -> MaterialTheme.colorScheme.surfaceVariant
                                    else -> Color.Transparent
                                }
                            )
                            .then(if (selectable) Modifier.clickable { onSelectDay(YearMonth.from(date)) } else Modifier)
                            .height(48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                day.toString(),
                                style = MaterialTheme.typography.bodySmall,
                                color = when {
                                    // Unselectable days are dimmed, which covers past days.
                                    !selectable -> MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                                    date == today -> MaterialTheme.colorScheme.primary
                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                                fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal
                            )
                            if (hasBookings) {
                                Box(Modifier.size(5.dp).clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primary))
                            }
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // onDrop receives the first day of the shown month as an ISO date string.
            TextButton(onClick = { onDrop(month.atDay(1).toString()) }) { Text("لم يحضر (brk=2) — كل الشهر") }
        }
    }
}

/**
 * Only the start of a slot is kept. Any end part is dropped by parseSlot.
 */
private data class BookingSlot(val startAt: LocalDateTime)

// A slot reads "start" or "start/end" in ISO local date-time, e.g. "2024-05-03T09:00/2024-05-03T10:00";
// a space may stand for the T. Anything else gives null.
private fun parseSlot(text: String): BookingSlot? =
    runCatching { BookingSlot(LocalDateTime.parse(text.substringBefore('/').trim().replace(' ', 'T'))) }.getOrNull()

// True when date falls in month; the last day counts only when endInclusive is set.
private fun inRange(date: LocalDate, month: YearMonth, endInclusive: Boolean): Boolean =
    !date.isBefore(month.atDay(1)) && (if (endInclusive) !date.isAfter(month.atEndOfMonth()) else date.isBefore(month.atEndOfMonth()))

@Composable
private fun PDSCreateSaveButton(model: AppModel) {
    var form by remember { mutableStateOf(JSONObject()) }
    var showConfirm by remember { mutableStateOf(false) }
    LazyColumn {
        item {
            // Enabled only while idle and when every required field is filled in
            Button(
                onClick = { showConfirm = true },
                enabled = !model.busy && listOf("firstName", "lastName", "document", "phone", "documentType", "branchID")
                    .all { str(form, it).isNotBlank() }
            ) {
                Text("Save")
            }
        }
    }
}

// Location, provider and date range filters; which ones show depends on the report kind.
@Composable
private fun filterBar(
    kind: String,
    branchState: MutableState<String>,
    optionsState: MutableState<JSONObject>,
    providerState: MutableState<String>,
    providersState: MutableState<List<JSONObject>>,
    fromState: MutableState<String>,
    toState: MutableState<String>,
    scope: LazyItemScope
) {
    val branchID = readBranchId(branchState)
    // For "assignments", the "0" entry means all cities the user has, and the load runs without a
    // location. The other kinds require a pick.
    val placeholder = if (kind == "assignments") listOf("0" to "Todas mis ciudades") else listOf("0" to "Seleccionar")
    val locations = arr(readPdsJson(optionsState), "locations")
    val locationOptions = mutableListOf<Pair<String, String>>()
    for (location in locations) {
        locationOptions.add(str(location, "id") to (str(location, "city") + " · " + str(location, "address")))
    }
    val branchOptions = placeholder + locationOptions
    // Setting the location triggers the provider reset and the reload in PDSScreen's effects.
    Select("Ciudad / ubicacion", branchID, branchOptions, { setBranchId(branchState, it) })
    if (kind == "byProvider") {
        val providerID = readProviderId(providerState)
        val providerPlaceholder = listOf("0" to "Seleccionar")
        val providers = readProviders(providersState)
        val providerEntries = mutableListOf<Pair<String, String>>()
        for (provider in providers) {
            providerEntries.add(str(provider, "id") to str(provider, "name"))
        }
        val providerOptions = providerPlaceholder + providerEntries
        // Only byProvider shows this select. Its choices are the active providers loaded for the
        // chosen location.
        Select("PDS activo", providerID, providerOptions, { setProviderId(providerState, it) })
    }
    // Only the two assignment kinds use the date range. The calendar uses its month instead.
    if (setOf("assignments", "byProvider").contains(kind)) {
        val from = readPdsDate(fromState)
        DateField("Desde", from, { setFromDate(fromState, it) })
        val to = readPdsDate(toState)
        DateField("Hasta", to, { setToDate(toState, it) })
    }
}

// Month calendar plus one row per day that has entries; both open the day's page.
@Composable
private fun daySection(json: JSONObject, model: AppModel, monthState: MutableState<YearMonth>, branchState: MutableState<String>, scope: LazyItemScope) {
    val month = readPdsMonth(monthState)
    // The same "days" array feeds the grid, and the list below keeps only the days whose count is
    // above zero.
    val days = arr(json, "days")
    MonthGrid(month, days, { setMonth(monthState, it) }, { openDayPage(model, branchState, it) })
    val dayEntries = arr(json, "days")
    val countedDays = mutableListOf<JSONObject>()
    for (element in dayEntries) {
        if (element.optInt("count") > 0) {
            countedDays.add(element)
        }
    }
    for (day in countedDays) {
        // The date and the names are shown on two lines of one row.
        val label = str(day, "date") + "\n" + str(day, "names")
        ActionRow(label, Icons.Default.Event) { openDayFromJson(model, day, branchState) }
    }
}

private fun openDayPage(model: AppModel, state: MutableState<String>, date: String) {
    // The branch string is sent as an Int, so no pick becomes branchID 0.
    model.push(
        Page(
            "pds",
            date,
            obj("kind" to "day", "branchID" to readBranchId(state).toInt(), "date" to date)
        )
    )
}

/**
 * Builds the same day page as openDayPage, taking the date from the day entry.
 */
private fun openDayFromJson(model: AppModel, json: JSONObject, state: MutableState<String>) {
    model.push(
        Page(
            "pds",
            str(json, "date"),
            obj("kind" to "day", "branchID" to readBranchId(state).toInt(), "date" to str(json, "date"))
        )
    )
}

@Composable
private fun enrollSection(
    json: JSONObject,
    model: AppModel,
    providerState: MutableState<String>,
    enrollState: MutableState<JSONObject>,
    scope: LazyItemScope
) {
    SectionTitle("Registrar o renovar huella")
    Text("El PDS debe estar junto al lector. Al iniciar, coloca el mismo dedo dos veces siguiendo las luces del equipo. Espera la confirmacion; el registro reemplazara una huella anterior.", style = MaterialTheme.typography.bodySmall)
    // This shares providerState with the filter bar, so a pick here also changes the provider
    // filter and its keyed load.
    val providerID = readProviderId(providerState)
    val placeholder = listOf("0" to "Seleccionar")
    val providers = arr(json, "providers")
    val providerEntries = mutableListOf<Pair<String, String>>()
    for (provider in providers) {
        providerEntries.add(str(provider, "id") to str(provider, "name"))
    }
    val providerOptions = placeholder + providerEntries
    Select("PDS", providerID, providerOptions, { setProviderId(providerState, it) })
    // This only stores an enroll request in enrollState; enrolling starts elsewhere. The "0"
    // placeholder keeps it disabled until a real provider is picked.
    Button(
        onClick = {
            setSelectedEnrollment(enrollState, obj("kind" to "enroll", "providerID" to readProviderId(providerState).toInt()))
        },
        enabled = readProviderId(providerState) != "0" && !model.busy,
        content = @Composable {
            Icon(Icons.Default.Fingerprint, "Registro de huella")
            Spacer(Modifier.width(8.dp))
            Text("Registrar huella")
        }
    )
}

// Enabled once the search text has at least three non-blank characters and no task is running.
@Composable
private fun searchButton(
    model: AppModel,
    found: JSONObject,
    searchState: MutableState<String>,
    selectedState: MutableState<JSONObject?>,
    countState: MutableIntState
) {
    // The text is trimmed before counting, so "  ab " does not enable the search.
    val canSearch = readSearch(searchState).trim().length >= 3 && !model.busy
    TextButton(
        onClick = { runSearch(model, selectedState, found, searchState, countState) },
        enabled = canSearch,
        content = @Composable {
            Icon(Icons.Default.Search, "Buscar")
            Spacer(Modifier.width(8.dp))
            Text("Buscar beneficiarios")
        }
    )
}

private fun runSearch(
    model: AppModel,
    selectedState: MutableState<JSONObject?>,
    found: JSONObject,
    searchState: MutableState<String>,
    countState: MutableIntState
) {
    // The chosen entry is cleared before the new search starts.
    setSelectedJson(selectedState, null)
    model.runTask(PdsSearchTask(model, found, searchState, countState))
}

// Searches beneficiaries by the trimmed text. The rows found replace found's "results" in place,
// so countState counts the searches to make the rows read again.
private fun PdsSearchTask(model: AppModel, found: JSONObject, searchState: MutableState<String>, countState: MutableIntState): suspend () -> Unit = {
    val response = model.api.request("pds_search", obj("query" to readSearch(searchState).trim()))
    found.put("results", response.optJSONArray("results") ?: JSONArray())
    countState.intValue += 1
}

@Composable
fun TimeField(label:String, value:String, enabled:Boolean=true, change:(String)->Unit) {
    val context = LocalContext.current
    OutlinedButton(onClick={
        val parts=value.split(':'); val hour=parts.getOrNull(0)?.toIntOrNull()?:8; val minute=parts.getOrNull(1)?.toIntOrNull()?:0
        TimePickerDialog(context,{_,pickedHour,pickedMinute->change(String.format(Locale.ROOT,"%02d:%02d",pickedHour,pickedMinute))},hour,minute,true).show()
    },modifier=Modifier.fillMaxWidth(),enabled=enabled) { Icon(Icons.Default.Schedule,null); Text("$label: $value") }
}
