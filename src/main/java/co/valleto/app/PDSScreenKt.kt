package co.valleto.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import org.json.JSONObject

// Location, provider and date range filters; which ones show depends on the report kind in s.
@Composable
private fun filterBar(
    s: String,
    state: MutableState<String>,
    state1: MutableState<JSONObject>,
    state2: MutableState<String>,
    state3: MutableState<List<JSONObject>>,
    state4: MutableState<String>,
    state5: MutableState<String>,
    scope: LazyItemScope
) {
    val s1 = readBranchId(state)
    // "0" is the sentinel id in every list here; only for assignments does it mean all cities,
    // otherwise it is a placeholder that counts as no choice.
    val options = if (s == "assignments") listOf("0" to "Todas mis ciudades") else listOf("0" to "Seleccionar")
    val locations = arr(readJson(state1), "locations")
    val collection1 = mutableListOf<Pair<String, String>>()
    for (location in locations) {
        // Option label joins city and address, e.g. "Lima · Av. Central 100".
        collection1.add(str(location, "id") to (str(location, "city") + " · " + str(location, "address")))
    }
    val list = options + collection1
    Select("Ciudad / ubicacion", s1, list, { setBranchId(state, it) })
    if (s == "byProvider") {
        val s2 = readProviderId(state2)
        val options1 = listOf("0" to "Seleccionar")
        val providers = readProviders(state3)
        val collection3 = mutableListOf<Pair<String, String>>()
        for (provider in providers) {
            collection3.add(str(provider, "id") to str(provider, "name"))
        }
        val list1 = options1 + collection3
        Select("PDS activo", s2, list1, { setProviderId(state2, it) })
    }
    // Date range fields show only for these two kinds; the provider picker shows only for
    // byProvider.
    if (setOf("assignments", "byProvider").contains(s)) {
        val s2 = readFromDate(state4)
        DateField("Desde", s2, { setFromDate(state4, it) })
        val s3 = readToDate(state5)
        DateField("Hasta", s3, { setToDate(state5, it) })
    }
}

// Month calendar plus one row per day that has entries; both open the day's page.
@Composable
private fun daySection(json: JSONObject, model: AppModel, state: MutableState<YearMonth>, state1: MutableState<String>, scope: LazyItemScope) {
    val month = readMonth(state)
    val list = arr(json, "days")
    MonthGrid(month, list, { setMonth(state, it) }, { openDayPage(model, state1, it) })
    val iterable = arr(json, "days")
    val collection = mutableListOf<JSONObject>()
    for (element in iterable) {
        // optInt gives 0 when "count" is absent, so days without a count get no row, though the
        // calendar above still receives every day.
        if (element.optInt("count") > 0) {
            collection.add(element)
        }
    }
    for (it in collection) {
        // Row text puts the date on the first line and the names on the second.
        val s = str(it, "date") + "\n" + str(it, "names")
        val event = Icons.Default.Event
        ActionRow(s, event) { openDayFromJson(model, it, state1) }
    }
}

/**
 * The branch goes out as an Int, so the stored id must be numeric text; the "0" sentinel is sent
 * as branch 0.
 */
private fun openDayPage(model: AppModel, state: MutableState<String>, date: String) {
    model.push(
        Page(
            "pds",
            date,
            obj("kind" to "day", "branchID" to readBranchId(state).toInt(), "date" to date)
        )
    )
}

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
    selectedState: MutableState<JSONObject>,
    scope: LazyItemScope
) {
    SectionTitle("Registrar o renovar huella")
    Text("El PDS debe estar junto al lector. Al iniciar, coloca el mismo dedo dos veces siguiendo las luces del equipo. Espera la confirmacion; el registro reemplazara una huella anterior.", style = MaterialTheme.typography.bodySmall)
    val s = readProviderId(providerState)
    val options = listOf("0" to "Seleccionar")
    val iterable = arr(json, "providers")
    val collection1 = mutableListOf<Pair<String, String>>()
    for (it in iterable) {
        collection1.add(str(it, "id") to str(it, "name"))
    }
    val list = options + collection1
    Select("PDS", s, list, { setProviderId(providerState, it) })
    // This only stores an enroll request in selectedState; enrolling starts elsewhere. The "0"
    // placeholder keeps it disabled until a real provider is picked.
    Button(
        onClick = {
            val first0 = obj("kind" to "enroll", "providerID" to readProviderId(providerState).toInt())
            setSelectedEnrollment(selectedState, first0)
            return@Button
        },
        enabled = readProviderId(providerState) != "0" && !model.busy,
        content = @Composable {
            val fingerPrint = Icons.Default.Fingerprint
            Icon(fingerPrint, "Registro de huella")
            Spacer(Modifier.width(8.dp))
            Text("Registrar huella")
            return@Button
        }
    )
}

// Enabled once the search text has at least three non-blank characters and no task is running.
@Composable
private fun searchButton(
    model: AppModel,
    json: JSONObject,
    searchState: MutableState<String>,
    selectedState: MutableState<JSONObject?>,
    countState: MutableIntState
) {
    // trim removes only outer whitespace, so "  ab " counts as 2 characters and stays disabled,
    // while "a b" counts as 3.
    val z = readSearch(searchState).trim().length >= 3 && !model.busy
    TextButton(
        onClick = { runSearch(model, selectedState, json, searchState, countState) },
        enabled = z,
        content = @Composable {
            val search = Icons.Default.Search
            Icon(search, "Buscar")
            Spacer(Modifier.width(8.dp))
            Text("Buscar beneficiarios")
            return@TextButton
        }
    )
}

private fun runSearch(
    model: AppModel,
    selectedState: MutableState<JSONObject?>,
    json: JSONObject,
    searchState: MutableState<String>,
    countState: MutableIntState
) {
    // Clears the previous selection before the search task starts, so no earlier pick stays
    // selected alongside the new results.
    setSelectedJson(selectedState, null)
    model.runTask(PdsSearchTask(model, json, searchState, countState, null))
}
