package co.valleto.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Quickreply
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Customer profile, quick actions and record lists for the current
// conversation. Sales and reservation actions depend on the business
// permissions.

@Composable
fun CustomerScreen(model: AppModel) {
    val customer = remember { mutableStateOf<JSONObject?>(null) }
    val permissions = remember { mutableStateOf(JSONObject()) }
    val counts = remember { mutableStateOf(JSONObject()) }
    val kind = remember { mutableStateOf("pos") }
    val records = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // Only the reservations tab follows model.reservationRevision. Other tabs get a constant 0, so
    // a reservation change refetches only when that tab is open.
    val recordRevision = if (kind.value == "reservations") model.reservationRevision else 0
    val conversationId = model.conversation?.id
    // Keyed on the conversation, so switching chats reloads the profile, counts and permissions.
    // If the customer call throws, the permissions call is skipped and the gated actions stay
    // hidden.
    LaunchedEffect(conversationId) {
        try {
            val customerResult =
                model.business("customer", obj("includeRecordCounts" to true))
            customer.value = customerResult.optJSONObject("customer")
            counts.value = customerResult.child("recordCounts")
            val permissionResult = model.business("business_permissions")
            permissions.value = permissionResult.child("permissions")
        } catch (error: Exception) {
            model.report(error)
        }
    }
    // Changing tab, conversation or revision cancels any running fetch and starts a new one. On
    // failure, records and hasMore keep their earlier values.
    LaunchedEffect(kind.value, conversationId, recordRevision) {
        loading.value = true
        try {
            val result = model.business("records", obj("kind" to kind.value))
            records.value = result.arr("records")
            hasMore.value = result.optBoolean("hasMore")
        } catch (error: Exception) {
            model.report(error)
        } finally {
            loading.value = false
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        item {
            val current = customer.value
            if (current == null) {
                Text("Contacto sin registrar", color = MaterialTheme.colorScheme.error)
            } else {
                Text(current.str("name"), style = MaterialTheme.typography.titleLarge)
                Text(current.str("phone"))
                Text(current.str("email"))
                KeyValue(
                    "Puntos",
                    "${current.optInt("points")} (${money(current.optDouble("pointsValue", 0.0))})"
                )
                // Notes are shown only when non-empty.
                if (current.str("notes").length > 0) Text(
                    current.str("notes"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // customer starts as null, so the unregistered text and this action also show until the
        // first fetch returns.
        if (customer.value == null) item {
            ActionRow("Registrar cliente", Icons.Default.PersonAdd) {
                model.push(Page("contact", "Registrar cliente"))
            }
        }
        // Direct link entry, shown with or without a registered customer.
        item {
            ActionRow("Vincular WhatsApp", Icons.Default.Link) {
                model.push(Page("contact", "Vincular cliente", obj("linkOnly" to true)))
            }
        }
        item {
            ActionRow("Respuestas rapidas", Icons.Default.Quickreply) {
                model.push(Page("quick", "Respuestas rapidas"))
            }
        }
        item {
            ActionRow("Enviar planes", Icons.Default.Collections) {
                model.push(Page("plans", "Planes"))
            }
        }
        item {
            ActionRow(
                "Consultar disponibilidad",
                Icons.Default.CalendarMonth
            ) { model.push(Page("availability", "Disponibilidad")) }
        }
        // Needs both the permission and a registered customer. permissions starts as an empty
        // object, so optBoolean reads false until it loads.
        if (permissions.value.optBoolean("createSales") && customer.value != null) item {
            ActionRow("Nueva venta / cotizacion", Icons.Default.AddShoppingCart) {
                model.push(Page("sale", "Nueva venta"))
            }
        }
        if (permissions.value.optBoolean("createReservations") && customer.value != null) item {
            ActionRow("Nueva reserva", Icons.Default.EventAvailable) {
                model.push(Page("booking", "Nueva reserva"))
            }
        }
        if (customer.value != null) item {
            ActionRow(
                "Facturacion electronica",
                Icons.Default.Badge
            ) { model.push(Page("invoice_profile", "Facturacion electronica")) }
        }
        item {
            // Mobile overflow: the horizontal scroll keeps every tab reachable.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                listOf(
                    "pos" to "POS",
                    "reservations" to "Reservas",
                    "gifts" to "Bonos"
                ).forEach { (value, label) ->
                    FilterChip(
                        selected = kind.value == value,
                        onClick = { kind.value = value },
                        label = {
                            BadgedBox(
                                badge = {
                                    val count = counts.value.optInt(value)
                                    if (count > 0) Badge { Text(count.toString()) }
                                }
                            ) { Text(label, Modifier.padding(horizontal = 5.dp)) }
                        }
                    )
                }
            }
        }
        // The spinner sits above the current records, which stay visible while the next page or
        // tab loads.
        if (loading.value) item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) { CircularProgressIndicator() }
        }
        // Keys must be unique across the whole list, including appended pages. A record without an
        // id gets key 0.
        items(records.value, key = { it.optInt("id") }) { record ->
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.padding(10.dp)) {
                    // Uses the record id when externalId is empty.
                    Text(
                        "${record.str(
                            "externalId"
                        ).ifEmpty { record.str("id") }} - ${record.str("status")}",
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(record.str("summary").ifEmpty { "Sin detalle" })
                    Text(record.str("startsAt"), style = MaterialTheme.typography.bodySmall)
                    // Status actions show only on the reservations tab and only for records that
                    // reservationIsClosed rejects.
                    if (kind.value == "reservations" && !reservationIsClosed(record)) Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        TextButton(
                            onClick = {
                                model.runTask {
                                    // The payload comes from reservationDelivery for this record.
                                    model.business(
                                        "change_reservation_status",
                                        reservationDelivery(record),
                                        strings = false
                                    )
                                }
                            }
                        ) { Text("Entregar") }
                        TextButton(
                            onClick = {
                                model.runTask {
                                    // Cancels the reservation whose record id is sent as orderId,
                                    // with notifyContact false.
                                    model.business(
                                        "change_reservation_status",
                                        obj(
                                            "orderId" to record.lng("id"),
                                            "status" to "cancelled",
                                            "notifyContact" to false
                                        ),
                                        strings = false
                                    )
                                }
                            }
                        ) { Text("Cancelar") }
                    }
                }
            }
        }
        // Paging continues from the current list size. For example, with 50 records loaded the
        // next request uses offset 50, limit 50, and its results are appended.
        if (hasMore.value) item {
            TextButton(
                onClick = {
                    model.runTask {
                        val query =
                            obj("kind" to kind.value, "offset" to records.value.size, "limit" to 50)
                        val result = model.business("records", query)
                        records.value = records.value + result.arr("records")
                        hasMore.value = result.optBoolean("hasMore")
                    }
                }
            ) { Text("Cargar mas registros") }
        }
    }
}
