package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A reservation of a purchased service (booking_options, for the page's posID, posItemID or
 * giftNumber when given): the service found by its name, or one of its bookings to reschedule
 * ("Reagendar"), the day's time slots ("Consultar horarios", booking_slots), one of them chosen
 * ("Elegir") and the reservation created or moved (booking_create) with its notes.
 */
@Composable
fun BookingScreen(model: AppModel, page: Page) {
    val options = remember(page) { mutableStateOf(JSONObject()) }
    val query = remember(page) { mutableStateOf("") }
    val service = remember(page) { mutableStateOf<JSONObject?>(null) }
    val date = remember(page) { mutableStateOf(today()) }
    val slots = remember(page) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selected = remember(page) { mutableStateOf<JSONObject?>(null) }
    val internalNotes = remember(page) { mutableStateOf("") }
    val clientNotes = remember(page) { mutableStateOf("") }
    LaunchedEffect(page) {
        try {
            options.value = model.business("booking_options", page.fields)
        } catch (error: Exception) {
            model.report(error)
        }
    }
    val subject = service.value
    // Another service, booking or day asks for its slots again.
    LaunchedEffect(subject, date.value) { slots.value = emptyList(); selected.value = null }
    val services = arr(options.value, "services").filter { matches(str(it, "title"), query.value) }
    val bookings = arr(options.value, "bookings")
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsCommercialScreens.searchPurchasedServiceText, singleLine = true)
        }
        items(services) { item ->
            ListItem(headlineContent = { Text(str(item, "title")) }, supportingContent = { Text("POS ${str(item, "posID")}") }, modifier = Modifier.clickable { service.value = item })
        }
        if (bookings.isNotEmpty()) item { SectionTitle("Reservas") }
        items(bookings.size, BookingItemsKey({ str(it as JSONObject, "bookingID") }, bookings), BookingItemsContentType(BookingItemsNullContentType, bookings)) { BookingRow(bookings, service)(this, it) }
        if (subject != null) {
            item {
                SectionTitle(if (subject.has("bookingID")) "Reagendar ${str(subject, "service.title")}" else str(subject, "title"))
                DateField("Fecha", date.value) { date.value = it }
                Button({
                    model.runTask {
                        val query = obj("posItemID" to subject.optInt("posItemID"), "bookingID" to subject.optInt("bookingID"), "date" to date.value)
                        slots.value = arr(model.business("booking_slots", query), "slots")
                    }
                }, Modifier.fillMaxWidth(), enabled = !model.busy, content = ComposableSingletonsCommercialScreens.checkSchedulesButtonText)
            }
            items(slots.value.size, BookingItemsKey({ str(it as JSONObject, "id") }, slots.value), BookingItemsContentType(BookingItemsNullContentType, slots.value)) {
                BookingSlotRow(slots.value, selected)(this, it)
            }
        }
        val slot = selected.value
        if (subject != null && slot != null) item {
            KeyValue("Horario", "${str(slot, "date")} ${str(slot, "time")}")
            OutlinedTextField(internalNotes.value, { internalNotes.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsCommercialScreens.internalNotesText)
            OutlinedTextField(clientNotes.value, { clientNotes.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsCommercialScreens.clientNotesText)
            Button({
                model.runTask {
                    val result = model.mutateBusiness("booking_create", merged(page.fields, obj(
                        "posItemID" to subject.optInt("posItemID"), "posID" to subject.optInt("posID"), "bookingID" to subject.optInt("bookingID"),
                        "slot" to str(slot, "id"), "internalNotes" to internalNotes.value, "clientNotes" to clientNotes.value,
                    )))
                    model.invalidateReservationEligibility()
                    model.returnToChat(str(result, "notice"))
                }
            }, Modifier.fillMaxWidth(), enabled = !model.busy, content = ComposableSingletonsCommercialScreens.createBookingButtonText)
        }
    }
}
