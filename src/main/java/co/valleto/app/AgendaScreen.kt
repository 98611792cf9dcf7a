/*
 * Compose screens for an agenda: a list of reservations for one city and date, and the detail of a
 * single reservation. The list screen first loads its options, then fills in any blank date or
 * city and fetches reservations for that city and date, but only while the screen is resumed. It
 * filters the rows locally and asks for confirmation before activating a cabin. City, date and
 * filter are written back into page.fields, so the same selection returns when the page is pushed
 * again. The detail screen loads one reservation and edits its cabin or notes through
 * model.runTask, replacing its state with each response.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * An empty list or several cities both yield the blank string, which AgendaScreen treats as no
 * city chosen and answers with the city-picker prompt.
 */
fun agendaDefaultCity(cities: List<JSONObject>): String {
    // Solo se preselecciona la ciudad cuando hay una única opción.
    if (cities.size == 1) {
        return str(cities[0], "id")
    }

    return ""
}

fun agendaToday(): String {
    // LocalDate.toString gives year-month-day, the same text form that the date field and the
    // options response use.
    return LocalDate.now(ZoneId.of("America/Bogota")).toString()
}

fun agendaTime(row: JSONObject): String {
    // Assumes ISO timestamps: drop(11) skips the year-month-day and the T, and take(5) keeps
    // HH:mm, so starts and ends at 09:30 and 10:15 give "09:30 - 10:15"; shorter strings give
    // blank halves.
    return str(row, "startsAt").drop(11).take(5) + " - " + str(row, "endsAt").drop(11).take(5)
}

@Composable
fun AgendaScreen(model: AppModel, page: Page) {
    // Stays null until the first options load succeeds; it is a key of the rows effect, so its
    // arrival starts the first fetch.
    var options by remember { mutableStateOf<JSONObject?>(null) }
    // Remembered per page and seeded from page.fields, so a page pushed with saved fields restores
    // the earlier city.
    var city by remember(page) { mutableStateOf(str(page.fields, "cityID")) }
    var date by remember(page) { mutableStateOf(str(page.fields, "date")) }
    var rows by remember { mutableStateOf(emptyList<JSONObject>()) }
    // A missing or unknown agendaFilter key falls back to ALL.
    var selectedFilter by remember(page) { mutableStateOf(AgendaFilter.entries.firstOrNull { it.key == str(page.fields, "agendaFilter") } ?: AgendaFilter.ALL) } // Filtro local para operar sin recargar.
    // Recomputed on every composition, so the count text and the list always agree with the chosen
    // tab.
    val visibleRows = rows.filter { selectedFilter.includes(str(it, "agendaStatus")) }
    var loading by remember { mutableStateOf(false) }
    // Only ever incremented; as a key of the rows effect, each bump restarts the fetch.
    var refresh by remember { mutableIntStateOf(0) }
    // Non-null while a reservation awaits activation, which shows the Confirm dialog.
    var pending by remember { mutableStateOf<JSONObject?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(page) { // Carga opciones de la vista.
        try {
            val response = model.api.request("agenda_options")
            options = response
            // Only blank values are filled, so a date or city restored from page.fields wins over
            // the server defaults.
            if (date.isBlank()) {
                date = str(response, "today")
                page.fields.put("date", date)
            }
            if (city.isBlank()) {
                city = agendaDefaultCity(arr(response, "cities"))
                page.fields.put("cityID", city)
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) { model.report(error) }
    }
    /* Al entrar, recargar o volver, limpia la lista vieja y trae los datos mientras la pantalla está activa. */
    LaunchedEffect(city, date, refresh, model.reservationRevision, options) {
        // Clearing first means rows from a previous city or date are never shown under the new
        // selection.
        rows = emptyList()
        // Returns early until all three are known; since options is a key, the effect reruns once
        // they load.
        if (city.isBlank() || date.isBlank() || options == null) {
            return@LaunchedEffect
        }
        // The block runs only while RESUMED; it is cancelled when the screen leaves that state and
        // started again on return.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            runAgendaPolling(model, { loading = it }, city, date) { rows = it }
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (options == null) {
            // After an error the progress bar gives way to a retry that goes back and pushes the
            // agenda again with the current fields, so selections survive.
            item { if (model.error == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else TextButton({ model.back(); model.push(Page("agenda", "Agenda", page.fields)) }) { agendaRetryButtonContent() } }
        }
        val response = options
        if (response != null) {
            val cities = arr(response, "cities")
            // The picker appears only for more than one city; with exactly one, agendaDefaultCity
            // has already chosen it.
            if (cities.size > 1) {
                item {
                    // The leading blank choice lets the user clear the city, which brings back the
                    // select-city item.
                    val choices = listOf("" to "Seleccionar ciudad") + cities.map { str(it, "id") to str(it, "name") }
                    Select("Ciudad", city, choices) { city = it; page.fields.put("cityID", it) }
                }
            }
            if (city.isBlank()) {
                item { selectCityEmptyItem() }
            } else {
                item {
                    val selected = cities.firstOrNull { str(it, "id") == city }
                    SectionTitle(selected?.let { str(it, "name") } ?: "Agenda")
                    DateField("Fecha", date) { date = it; page.fields.put("date", it) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${visibleRows.size} reservas", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Resets the date to today in the Bogota zone and stores it, which
                        // restarts the rows effect.
                        TextButton({ date = agendaToday(); page.fields.put("date", date) }) { todayButtonContent() }
                        // Disabled while loading, so a bump cannot restart a fetch that is still
                        // running.
                        IconButton(onClick = { refresh += 1 }, enabled = !loading) { agendaRefreshIcon() }
                    }
                    // The selected index is the enum ordinal, so the tab order must follow the
                    // declaration order of AgendaFilter.
                    TabRow(selectedTabIndex = selectedFilter.ordinal) {
                        AgendaFilter.entries.forEach { filter ->
                            Tab(
                                selected = selectedFilter == filter,
                                onClick = { selectedFilter = filter; page.fields.put("agendaFilter", filter.key) },
                                modifier = Modifier.testTag("agenda.filter.${filter.key}").semantics { contentDescription = filter.title }
                            ) {
                                Text(filter.shortTitle, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // The empty message is hidden while loading or when an error is showing, so it
                // only means the filter truly matched nothing.
                if (!loading && visibleRows.isEmpty() && model.error == null) item { noReservationsEmptyItem() }
                // Rows are keyed by id; optInt gives 0 when the id is missing.
                items(visibleRows, key = { it.optInt("id") }) { row ->
                    agendaRowItem(model, row, city) { pending = row }
                }
            }
        }
    }
    // Both buttons clear pending first; confirming runs the activation, whose callback bumps
    // refresh to reload the list.
    pending?.let { reservation ->
        Confirm(
            "Activar ${str(reservation, "cabinName")}",
            "Se enviara el encendido por la duracion del servicio.",
            { pending = null },
            { pending = null; model.runTask(ActivateCabinAction(model, reservation, city) { refresh += 1 }) }
        )
    }
}

@Composable
fun AgendaDetailScreen(model: AppModel, page: Page) {
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var notes by remember { mutableStateOf("") }
    // The cabin id is kept as text, with "0" meaning no cabin, which matches the "Sin cabina"
    // choice.
    var cabin by remember { mutableStateOf("0") }
    var loading by remember { mutableStateOf(false) }
    var refresh by remember { mutableIntStateOf(0) }
    // Blank means no dialog; the buttons set it to "change", "stop" or "unassign".
    var pendingAction by remember { mutableStateOf("") }
    // Aplica la respuesta del detalle al estado de la pantalla.
    fun apply(response: JSONObject) {
        detail = response
        notes = str(child(response, "reservation"), "notes")
        // Defaults to "0" when the reservation has no cabinID.
        cabin = str(child(response, "reservation"), "cabinID", "0")
    }
    // Reloads when the page changes or refresh is bumped; finally clears loading even on failure
    // or cancellation.
    LaunchedEffect(page, refresh) {
        loading = true
        try {
            apply(model.api.request("agenda_detail", page.fields))
        } catch (error: CancellationException) { throw error } catch (error: Exception) { model.report(error) } finally { loading = false }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Disabled while loading or while a model task is running.
                IconButton(onClick = { refresh += 1 }, enabled = !loading && !model.busy) { agendaDetailRefreshIcon() }
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        val value = detail
        if (value != null) {
            val reservation = child(value, "reservation")
            val cabinState = child(reservation, "cabin")
            item {
                SectionTitle("Reserva #${reservation.optInt("id")}")
                Text(str(reservation, "serviceName"), style = MaterialTheme.typography.titleMedium)
                KeyValue("Cliente", str(reservation, "clientName")); KeyValue("Telefono", str(reservation, "clientPhone")); KeyValue("Sede", str(reservation, "branchName")); KeyValue("Fecha", str(reservation, "startsAt").take(10)); KeyValue("Horario", agendaTime(reservation)); KeyValue("POS", "#${reservation.optInt("posID")}"); KeyValue("Creada", str(reservation, "createdAt"))
                if (str(reservation, "agendaStatusLabel").isNotBlank()) KeyValue("Estado", str(reservation, "agendaStatusLabel"))
            }
            item {
                SectionTitle("Prestadoras")
                Text(str(reservation, "assignmentStatus"))
                reservation.optJSONArray("providers")?.let { providers -> repeat(providers.length()) { Text(AgendaProviderNames(providers)(it).toString()) } }
                KeyValue("Requeridas", reservation.optInt("requiredProviders").toString())
            }
            item {
                SectionTitle("Cabina")
                Text(str(reservation, "cabinName"))
                // The server flags canChange and canStop decide which cabin controls appear.
                if (cabinState.optBoolean("canChange")) {
                    Select("Cambiar cabina", cabin, listOf("0" to "Sin cabina") + arr(value, "cabins").map { str(it, "id") to str(it, "name") }) { cabin = it }
                    // Saving is enabled only when the chosen cabin differs from the reservation's
                    // current one.
                    TextButton({ pendingAction = "change" }, enabled = cabin != str(reservation, "cabinID", "0") && !model.busy) { saveCabinButtonContent() }
                }
                // When stopping is allowed, two actions appear: stop only, or stop and release the
                // cabin.
                if (cabinState.optBoolean("canStop")) { TextButton({ pendingAction = "stop" }, enabled = !model.busy) { stopCabinButtonContent() }; TextButton({ pendingAction = "unassign" }, enabled = !model.busy) { stopAndReleaseCabinButtonContent() } }
            }
            /* Las notas internas de la reservación son editables desde Agenda. */
            item {
                SectionTitle("Notas de la reserva")
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { noteLabel() },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 8,
                    minLines = 3
                )
                Button(
                    { model.runTask { saveAgendaNotes(model, page, reservation, notes, { detail = it }, { cabin = it }, { notes = it }) } },
                    enabled = !model.busy && notes != str(reservation, "notes") && notes.length <= 4000
                ) { saveNoteButtonContent() }
            }
        }
    }
    // The dialog needs both a pending action and a loaded detail; before the detail loads, nothing
    // is shown.
    if (pendingAction.isNotBlank()) {
        val reservation = detail?.let { child(it, "reservation") }
        if (reservation != null) {
            // The action is captured because pendingAction is cleared before the task runs.
            val action = pendingAction
            Confirm("Confirmar cambio de cabina", "Cambiar o liberar una cabina activada apaga sus equipos.", { pendingAction = "" }, { pendingAction = ""; model.runTask { saveAgendaCabin(model, page, reservation, action, cabin, { detail = it }, { notes = it }, { cabin = it }) } })
        }
    }
}
