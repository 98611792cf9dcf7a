/*
 * Two Compose screens for business actions in a conversation: a nested content menu whose picked
 * entry is sent after confirmation, and an availability lookup for a catalog item. Both fetch
 * through model.business and send through model.runTask. On the availability screen,
 * availabilityFields turns the input states into a request, and availabilityQuery stores the
 * response with the input key it was made for. availabilityChatText turns a response into the chat
 * message sent on confirm.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
fun UnifiedContentScreen(model: AppModel) {
    // path is a stack of opened submenus, each paired with a string and its entries; selected
    // holds the entry awaiting send confirmation.
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val path = remember { mutableStateListOf<Pair<String, List<JSONObject>>>() }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Reloads the root menu when the conversation or channel changes; on failure the error is
    // reported and earlier entries stay, and finally clears loading either way.
    LaunchedEffect(model.conversation?.id, model.currentChannel()) {
        loading.value = true
        try {
            items.value = arr(child(model.business("unified_content_menu"), "menu"), "menu")
        } catch (e: Exception) {
            model.report(e)
        } finally {
            loading.value = false
        }
    }
    // The last opened submenu wins over the root menu.
    val current = path.lastOrNull()?.second ?: items.value
    LazyColumn(contentPadding=PaddingValues(12.dp), verticalArrangement=Arrangement.spacedBy(6.dp)) {
        // Back pops only the top submenu, one level toward the root.
        if (path.isNotEmpty()) item { TextButton(onClick={path.removeAt(path.lastIndex)}) { Text("Atras") } }
        if (loading.value) item { Text("Obteniendo menú...") }
        // The empty notice waits for loading to end, so it never shows during the first fetch.
        if (!loading.value && current.isEmpty()) item { Text("Content não disponível") }
        items(current.size) { index ->
            UnifiedBusinessItemContent(current, model, path, selected)(this, index)
        }
    }
    // Dismissing clears selected; confirming sends that entry as the item field of
    // unified_content_send.
    selected.value?.let { item ->
        Confirm("Enviar por Instagram", str(item, "label"), { selected.value = null }) {
            model.runTask { model.business("unified_content_send", obj("item" to item)) }
        }
    }
}
@Composable
fun AvailabilityScreen(model: AppModel) {
    // Inputs are strings to match the Select values: one booking by default, provider "0" means
    // any, and slotsPerHour "2" is the moderate setting.
    val item = remember { mutableStateOf<JSONObject?>(null) }
    val providers = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val date = remember { mutableStateOf(today()) }
    val quantity = remember { mutableStateOf("1") }
    val sameCabin = remember { mutableStateOf(false) }
    val providerId = remember { mutableStateOf("0") }
    val slotsPerHour = remember { mutableStateOf("2") }
    val result = remember { mutableStateOf<JSONObject?>(null) }
    val resultKey = remember { mutableStateOf("") }
    val confirming = remember { mutableStateOf(false) }
    // Identifies the current query inputs; a result is only shown while its key matches.
    val key = "${item.value?.optInt("id")}:${date.value}:${quantity.value}:${sameCabin.value}:${providerId.value}:${slotsPerHour.value}"
    // Providers load per conversation; a failure is reported and keeps the previous list, empty at
    // first, leaving only the any-provider choice.
    LaunchedEffect(model.conversation?.id) {
        try {
            providers.value=arr(model.business("availability_options"),"providers")
        } catch (e: Exception) {
            model.report(e)
        }
    }
    LazyColumn(contentPadding=PaddingValues(16.dp), verticalArrangement=Arrangement.spacedBy(10.dp)) {
        if (item.value==null) item { CatalogSearch(model,"availability",{item.value=it;result.value=null}) }
        item.value?.let { selectedItem ->
            item {
                Text(str(selectedItem, "name"), style=MaterialTheme.typography.titleMedium)
                TextButton(onClick={ item.value=null; result.value=null }) { Text("Cambiar") }
                DateField("Fecha", date.value) { date.value=it; result.value=null }
                Select("Reservas", quantity.value, (1..15).map { it.toString() to "$it" }) { value -> quantity.value=value; result.value=null }
                // Above one booking the same-cabin option replaces the provider picker, since
                // availabilityFields sends provider 0 unless quantity is "1".
                if (quantity.value != "1") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = sameCabin.value,
                            onCheckedChange = { sameCabin.value = it; result.value = null }
                        )
                        Text("Misma cabina")
                    }
                } else {
                    Select(
                        "Prestador",
                        providerId.value,
                        listOf("0" to "Cualquiera") + providers.value.map { str(it,"id") to str(it,"name") }
                    ) { providerId.value=it; result.value=null }
                }
                Select("Cantidad de horarios", slotsPerHour.value, listOf("1" to "Minimo","2" to "Moderado","3" to "Alta","4" to "Todos")) { slotsPerHour.value=it; result.value=null }
            }
            item {
                Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) {
                    // The query carries the key of the inputs at click time.
                    OutlinedButton(onClick={ model.runTask { availabilityQuery(key,model,item,date,quantity,sameCabin,providerId,slotsPerHour,result,resultKey) } }, enabled=!model.busy) { Text("Consultar") }
                    Button(onClick={ confirming.value=true }, enabled=!model.busy) { Text("Confirmar") }
                }
            }
        }
        // A result shows only while its key matches the current inputs, so a response that arrives
        // after an input change is stored under the old key and stays hidden.
        val activeResult = result.value?.takeIf { resultKey.value == key }
        activeResult?.let {
            val message = str(it, "message").takeIf(String::isNotBlank)
            if (message != null) item { Text(message, color=MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        activeResult?.let {
            // Groups without times are skipped, matching what availabilityChatText puts in the
            // message.
            arr(it, "groups")?.filter { group -> strings(group, "times").isNotEmpty() }?.forEach { group ->
            item { SectionTitle(str(group, "name")); Text(strings(group, "times").joinToString(", ")) }
            }
        }
    }
    if (confirming.value) {
        Confirm("Enviar disponibilidad", item.value?.let { str(it, "name") } ?: "Servicio", { confirming.value=false }) {
            model.runTask {
                // Reuses the shown result while it still matches, otherwise queries first; if no
                // group has times the text is null and nothing is sent.
                val response = result.value?.takeIf { resultKey.value == key }
                    ?: availabilityQuery(key,model,item,date,quantity,sameCabin,providerId,slotsPerHour,result,resultKey)
                val text = availabilityChatText(item.value?.let { str(it, "name") } ?: "Servicio", date.value, response)
                if (text != null) model.business("send_text", obj("text" to text))
            }
        }
    }
}

/**
 * Unparseable quantity falls back to 1 and slotsPerHour to 2; sameCabin holds only above one
 * booking, and providerID only when quantity is exactly "1". E.g. quantity "3", cabin checked,
 * provider "5" gives quantity 3, sameCabin true, providerID 0.
 */
private fun availabilityFields(item: MutableState<JSONObject?>, date: MutableState<String>, quantity: MutableState<String>, sameCabin: MutableState<Boolean>, providerId: MutableState<String>, slotsPerHour: MutableState<String>): JSONObject {
    val quantityValue = quantity.value.toIntOrNull()
    return obj(
        "itemID" to (item.value?.optInt("id") ?: 0),
        "date" to date.value,
        "quantity" to (quantityValue ?: 1),
        "sameCabin" to ((quantityValue ?: 1) > 1 && sameCabin.value),
        "providerID" to (if (quantity.value == "1") providerId.value.toIntOrNull() ?: 0 else 0),
        "slotsPerHour" to (slotsPerHour.value.toIntOrNull() ?: 2)
    )
}
/**
 * Stores the response with the passed key so the screen shows it only while inputs still produce
 * that key, and returns it for the confirm action.
 */
private suspend fun availabilityQuery(
    key: String,
    model: AppModel,
    item: MutableState<JSONObject?>,
    date: MutableState<String>,
    quantity: MutableState<String>,
    sameCabin: MutableState<Boolean>,
    providerId: MutableState<String>,
    slotsPerHour: MutableState<String>,
    result: MutableState<JSONObject?>,
    resultKey: MutableState<String>
): JSONObject {
    val requestKey = key
    val response = model.business("availability", availabilityFields(item, date, quantity, sameCabin, providerId, slotsPerHour))
    if (key != requestKey) throw CancellationException()
    result.value = response
    resultKey.value = key
    return response
}

/**
 * Returns null when no group has times; otherwise each group is its name in asterisks above its
 * comma-separated times, groups split by a blank line.
 */
private fun availabilityChatText(service: String, rawDate: String, response: JSONObject): String? {
    val groups = arr(response, "groups").filter { strings(it, "times").isNotEmpty() }
    if (groups.isEmpty()) return null
    // Formats an ISO date as day, "de", abbreviated month and year in the es-CO locale, removing
    // any periods; a date LocalDate.parse rejects is used as given.
    val dateLabel = runCatching {
        LocalDate.parse(rawDate).format(DateTimeFormatter.ofPattern("d 'de' MMM yyyy", Locale.forLanguageTag("es-CO"))).replace(".", "")
    }.getOrDefault(rawDate)
    val times = groups.joinToString("\n\n") { group ->
        "*${str(group, "name")}*\n${strings(group, "times").joinToString(", ")}"
    }
    return "Le confirmamos, para el servicio *$service* el $dateLabel tenemos la siguiente disponibilidad\n\n" +
        "$times\n\nPor favor, tenga en cuenta que la disponibilidad puede variar en cualquier momento.\n\n" +
        "En cual de estos horarios, desea que le tomemos su reserva?\n#es013"
}
