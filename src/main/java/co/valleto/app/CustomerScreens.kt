/*
 * Compose screens for the customer of the current conversation and for the records it has.
 * CustomerScreen loads the customer, the per-tab record counts and the business permissions once
 * per conversation. It then pages records for the selected tab and pushes a "record" Page when a
 * card is tapped. RecordScreen(page) loads the permissions and, for sales and gifts, the detail,
 * and fills its list through buildContent. List entries only store an action key or load
 * conditions into shared state; RecordScreen's confirmation dialog then runs runRecordAction. The
 * second RecordScreen takes a record object directly and confirms through recordAction, while the
 * AppModel extensions below either push a Page or call a business endpoint.
 */
package co.valleto.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Quickreply
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

// Customer profile, quick actions and record lists for the current
// conversation. Sales and reservation actions depend on the business
// permissions.

@Composable
fun CustomerScreen(model: AppModel) {
    // Stays null until the customer request returns an object under "customer". While it is null
    // the header reads as an unregistered contact, the registration entry shows, and the sale,
    // reservation and invoicing entries stay hidden.
    val customer = remember { mutableStateOf<JSONObject?>(null) }
    // Starts as an empty object, so every optBoolean gate reads false and the permission-gated
    // entries stay hidden until the permissions arrive.
    val permissions = remember { mutableStateOf(JSONObject()) }
    // Holds one count per tab, keyed by the same strings as kind ("pos", "reservations", "gifts").
    // A missing key reads as 0 through optInt, and a count of 0 shows no badge.
    val counts = remember { mutableStateOf(JSONObject()) }
    // The selected tab. Its value is sent as "kind" in both the first-page and the next-page
    // records requests, and it is passed on to the record page in the Page fields.
    val kind = remember { mutableStateOf("pos") }
    // Keyed on the tab, so another tab's records never show under it, and a page that loads after
    // the tab changed goes to the records it was asked for.
    val records = remember(kind.value) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Keyed like records, so a new tab starts with no "load more" entry until its first page says
    // otherwise.
    val hasMore = remember(kind.value) { mutableStateOf(false) }
    // Not keyed on the tab. It starts as true so the spinner shows before the first records
    // request finishes.
    val loading = remember { mutableStateOf(true) }
    // Only the reservations tab follows model.reservationRevision. Other tabs pass the constant 0,
    // so a revision change from 3 to 4 while "pos" is selected leaves the effect keys unchanged
    // and starts no refetch.
    val recordRevision = if (kind.value == "reservations") model.reservationRevision else 0
    // Null when there is no open conversation. The null still works as an effect key, so both
    // loads below run once for it.
    val conversationId = model.conversation?.id
    // Runs again for each conversation, replacing customer, counts and permissions. It does not
    // rerun on a tab change.
    LaunchedEffect(conversationId) {
        try {
            // The counts come back in the same reply as the customer, so one request fills both
            // the header and the tab badges.
            val customerResult =
                model.business("customer", obj("includeRecordCounts" to true))
            // optJSONObject gives null when "customer" is absent or is not an object, and the
            // screen then treats the contact as unregistered.
            customer.value = customerResult.optJSONObject("customer")
            counts.value = customerResult.child("recordCounts")
            // Requested only after the customer request succeeds. If that first request throws,
            // this line is skipped and permissions keeps its previous value.
            permissions.value = model.business("business_permissions").child("permissions")
        } catch (error: Exception) {
            // On failure the state is left as it was and the error is handed to the model.
            model.report(error)
        }
    }
    // Changing tab, conversation or revision cancels any running fetch and starts a new one. On
    // failure, records and hasMore keep the values they had for this tab.
    LaunchedEffect(kind.value, conversationId, recordRevision) {
        // Set before the request, so the spinner shows while the current records stay on screen.
        loading.value = true
        try {
            // The first page sends only the kind. Later pages add offset and limit in the "load
            // more" handler.
            val result = model.business("records", obj("kind" to kind.value))
            // Replaces the list rather than appending, so a refetch after a revision change starts
            // again from the first page.
            records.value = result.arr("records")
            // optBoolean reads a missing "hasMore" as false, which hides the "load more" entry.
            hasMore.value = result.optBoolean("hasMore")
        } catch (error: Exception) {
            model.report(error)
        } finally {
            // Runs on success, on failure and when a newer key cancels this effect. A newer effect
            // sets the flag back to true as soon as it starts.
            loading.value = false
        }
    }
    // The list order is fixed: header, action entries, tab chips, spinner, record cards, then
    // "load more".
    LazyColumn(
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        item {
            val current = customer.value
            // A null customer means either no match for the contact or a customer request that has
            // not finished or has failed.
            if (current == null) {
                Text("Contacto sin registrar", color = MaterialTheme.colorScheme.error)
            } else {
                Text(current.str("name"), style = MaterialTheme.typography.titleLarge)
                Text(current.str("phone"))
                Text(current.str("email"))
                // Shows the points count with their money value in parentheses. A missing
                // "pointsValue" falls back to 0.0, and missing "points" reads as 0.
                KeyValue(
                    "Puntos",
                    "${current.optInt("points")} (${money(current.optDouble("pointsValue", 0.0))})"
                )
                // The notes line is added only when the notes text has at least one character.
                if (current.str("notes").length > 0) Text(
                    current.str("notes"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Shown only while no customer is loaded. It opens the contact page without the linkOnly
        // flag that the WhatsApp entry below sends.
        if (customer.value == null) item {
            ActionRow("Registrar cliente", Icons.Default.PersonAdd) {
                model.push(Page("contact", "Registrar cliente"))
            }
        }
        // Direct link entry, shown with or without a registered customer.
        item {
            ActionRow("Vincular WhatsApp", Icons.Default.Link) {
                // Same "contact" page as registration, but with linkOnly set to true in its
                // fields.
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
        // Needs both the createSales permission and a loaded customer. With either missing, the
        // entry is left out of the list entirely.
        if (permissions.value.optBoolean("createSales") && customer.value != null) item {
            ActionRow("Nueva venta / cotizacion", Icons.Default.AddShoppingCart) {
                model.push(Page("sale", "Nueva venta"))
            }
        }
        // Needs both the createReservations permission and a loaded customer.
        if (permissions.value.optBoolean("createReservations") && customer.value != null) item {
            ActionRow("Nueva reserva", Icons.Default.EventAvailable) {
                model.push(Page("booking", "Nueva reserva"))
            }
        }
        // Invoicing data is offered only for a registered customer and needs no permission flag.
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
                // Each pair is the value sent to the records request and the chip label. Tapping a
                // chip sets kind, which rekeys records and hasMore and restarts the records
                // effect.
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
        // The spinner sits above the current records, which stay visible while the next page
        // loads or the tab reloads.
        if (loading.value) item {
            // Centred in a full-width row so the indicator sits in the middle of the list.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) { CircularProgressIndicator() }
        }
        // Cards are keyed by the numeric id, so a card keeps its place when a later page is
        // appended. Tapping a card pushes a "record" Page with the tab as "kind" in its fields and
        // the record itself as data, which RecordScreen(page) reads back.
        items(records.value, key = { it.optInt("id") }) { record ->
            Card(
                Modifier.fillMaxWidth().clickable { model.push(Page("record", record.str("title"), obj("kind" to kind.value), record)) },
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.padding(10.dp)) {
                    // The card header is the external id, or the id when the external id text is
                    // empty, followed by the status. For example, externalId "", id "42" and
                    // status "open" give "42 - open".
                    Text(
                        "${record.str(
                            "externalId"
                        ).ifEmpty { record.str("id") }} - ${record.str("status")}",
                        style = MaterialTheme.typography.labelLarge
                    )
                    // An empty summary shows "Sin detalle".
                    Text(record.str("summary").ifEmpty { "Sin detalle" })
                    Text(record.str("startsAt"), style = MaterialTheme.typography.bodySmall)
                    // Delivery and cancellation are offered only on the reservations tab, and only
                    // while reservationIsClosed says the reservation still takes status changes.
                    if (kind.value == "reservations" && !reservationIsClosed(record)) Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        TextButton(
                            onClick = {
                                model.runTask {
                                    // The change is sent as a task with the body from
                                    // reservationDelivery. This screen does not reload its records
                                    // after the task; a reload on this tab follows only from a
                                    // change of model.reservationRevision.
                                    model.business(
                                        "change_reservation_status",
                                        reservationDelivery(record),
                                    )
                                }
                            }
                        ) { Text("Entregar") }
                        TextButton(
                            onClick = {
                                model.runTask {
                                    // Uses the same fields as reservationDelivery, but with status
                                    // "cancelled". The id is read as a long, and the contact is
                                    // not notified.
                                    model.business(
                                        "change_reservation_status",
                                        obj(
                                            "orderId" to record.optLong("id"),
                                            "status" to "cancelled",
                                            "notifyContact" to false
                                        ),
                                    )
                                }
                            }
                        ) { Text("Cancelar") }
                    }
                }
            }
        }
        // Shown while the last reply reported more records for the current tab.
        if (hasMore.value) item {
            TextButton(
                onClick = {
                    model.runTask {
                        // The offset is the number of records already loaded, so after two full
                        // pages of 50 the next request asks for offset 100. kind is read at click
                        // time.
                        val result = model.business("records", obj("kind" to kind.value, "offset" to records.value.size, "limit" to 50))
                        // Appends to the tab's existing list. hasMore is then overwritten by the
                        // newest reply.
                        records.value = records.value + result.arr("records")
                        hasMore.value = result.optBoolean("hasMore")
                    }
                },
                content = CustomerDrawerComposables.loadPreviousLambda
            )
        }
    }
}

// Click handler for a tab: makes the given key the selected one.
private fun selectTabAction(selectedTab: MutableState<String>, key: String): () -> Unit = {
    selectedTab.value = key
}

// Icon with a badge that shows the count stored under the key, when it is above zero.
@Composable
private fun BadgedIcon(icon: @Composable () -> Unit, counts: MutableState<JSONObject>, key: String) {
    // optInt reads a missing key as 0, so a tab without a count gets no badge, and neither does a
    // count of 0 or below.
    BadgedBox(
        badge = {
            val count = counts.value.optInt(key)
            if (count > 0) {
                // The count is drawn as plain decimal text, for example 12 becomes "12".
                Badge { Text(count.toString()) }
            }
        }
    ) { icon() }
}

/**
 * Record detail page for a Page pushed from the customer list or from a gift. Its "kind" field
 * picks the sections, and page.data carries the record summary shown in the header.
 */
@Composable
fun RecordScreen(model: AppModel, page: Page) {
    // "pos", "reservations" or "gifts", taken from the fields that CustomerScreen and
    // openGiftRecord put on the Page.
    val kind = page.fields.str("kind")
    val data = page.data
    // The record id, used for detail loads, document downloads and every record action. optInt
    // gives 0 when "id" is missing.
    val id = data.optInt("id")
    val context = LocalContext.current
    // Keyed on the page, so opening another record starts again with an empty detail, empty
    // permissions and no loaded conditions.
    val detail = remember(page) { mutableStateOf(JSONObject()) }
    val permissions = remember(page) { mutableStateOf(JSONObject()) }
    val confirmResult = remember(page) { mutableStateOf<JSONObject?>(null) }
    // The pending confirmation key, where an empty string means no dialog. A key starting with
    // "send_" gets the document-sending message; any other key gets the modification warning. Not
    // keyed on the page.
    val action = remember { mutableStateOf("") }
    // The cancellation reason frozen when the cancel confirmation opens. It is handed to
    // runRecordAction.
    val confirmInput = remember { mutableStateOf("") }
    // The reason as it is being typed into the cancellation field.
    val inputText = remember { mutableStateOf("") }
    // Opens the pay-balance dialog; the payment options loader sets it along with the balance and
    // the amount.
    val balanceDialog = remember { mutableStateOf(false) }
    val amount = remember { mutableStateOf("") }
    // The pending balance from the payment options, shown in the dialog. A missing "pending" reads
    // as 0.0.
    val paymentBalance = remember { mutableStateOf(JSONObject()) }
    // Loads the permissions, and the record detail for sales and gifts.
    LaunchedEffect(page) {
        try {
            // Permissions are fetched first. If that request throws, the detail request is skipped
            // too.
            permissions.value = child(model.business("business_permissions"), "permissions")
            if (listOf("pos", "gifts").contains(kind)) {
                // Only sales and gifts have a detail request, sent as pos_detail or gift_detail
                // with the id as "recordID". Reservations are drawn from page.data alone.
                detail.value = model.business(if (kind == "pos") "pos_detail" else "gift_detail", obj("recordID" to id))
            }
        } catch (e: Exception) {
            model.report(e)
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // All the screen state is passed in as MutableState, so the list entries can set it and
        // this screen's dialogs react to the change.
        buildContent(kind, data, detail, permissions, model, action, context, id, paymentBalance, amount, balanceDialog, confirmResult, inputText, confirmInput)
    }
    // The dialog shows while action is non-empty. Dismissing it clears action, which closes the
    // dialog.
    action.value.takeIf { it.isNotEmpty() }?.let { current ->
        Confirm("Confirmar", if (current.startsWith("send_")) "Se enviara el documento a esta conversacion." else "Esta operacion modifica ${data.str("title")}. Revisa las condiciones antes de confirmar.", { action.value = "" }, {
            // The action key is captured when the dialog is drawn, so the task runs the operation
            // that was confirmed even if action changes afterwards.
            model.runTask { runRecordAction(current, model, kind, id, confirmResult, confirmInput) }
        })
    }
    // The Done button is enabled only when no task is running and the amount text parses to whole
    // pesos through pesos(). For example, "abc" or "0" keep it disabled, while "150000.5" becomes
    // 150001.
    if (balanceDialog.value) AlertDialog(onDismissRequest = { balanceDialog.value = false }, confirmButton = { TextButton(onClick = { model.runTask { sendPaymentRequest(model, id, amount, balanceDialog) } }, enabled = !model.busy && amount.value.pesos() != null) { Text(stringResource(R.string.done)) } }, dismissButton = { TextButton(onClick = { balanceDialog.value = false }) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.pay_balance)) }, text = { Column { KeyValue("Saldo", paymentBalance.value.optDouble("pending", 0.0).money()); OutlinedTextField(amount.value, { amount.value = it }, label = { Text(stringResource(R.string.amount)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)) } })
}

@Composable
fun RecordScreen(
    model: AppModel,
    record: JSONObject
) {
    // The detail starts as the record passed in and is replaced with a fresh load after a service
    // change. The header values read from this detail first.
    var detail by remember(record) { mutableStateOf(record) }
    val context = LocalContext.current
    // Uses "posID" if present, then "auxNumber", then 0. For example, {"auxNumber": 7} gives 7.
    // Entries that need a sale check posID > 0.
    val posID = record.optInt("posID", record.optInt("auxNumber"))
    // Uses "recordID" if present, then "id", then "auxNumber". For example, {"id": 12,
    // "auxNumber": 7} gives 12.
    val recordID = record.optInt(
        "recordID",
        record.optInt("id", record.optInt("auxNumber"))
    )
    // The key of the operation waiting for confirmation, where an empty string means no dialog.
    // reason holds the selected cancellation reason.
    var action by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }

    LazyColumn {
        // The entries on this page are gated by flags on the record itself, not by the business
        // permissions.
        if (record.optBoolean("canEdit")) {
            item {
                OutlinedButton({
                    model.push(Page("gift", "Editar bono", obj("edit" to true), detail))
                }) { Text("Editar bono") }
            }
        }
        // The gift-origin service change needs a positive posID as well as the flag.
        if (record.optBoolean("canChangeService") && posID > 0) {
            item {
                OutlinedButton({
                    model.push(
                        Page(
                            "service_change",
                            "Cambiar servicio",
                            obj("origin" to "gift", "giftNumber" to str(detail, "number"))
                        )
                    )
                }) { Text("Cambiar servicio en el bono") }
            }
        }
        // Each amount prefers the loaded detail, then the record, then 0.0.
        item {
            KeyValue("Total", money(detail.optDouble("total", record.optDouble("total", 0.0))))
            KeyValue("Pagado", money(detail.optDouble("paid", record.optDouble("paid", 0.0))))
            SectionTitle("Articulos")
        }
        item {
            // Read from the current detail when this entry is composed, so after a reload the
            // button uses the reloaded number.
            val number = str(detail, "number")
            OutlinedButton({
                // openGift builds the gift's document address from this number and opens it under
                // the "bono" kind with posID.
                model.runTask { model.openGift(context, record, number, posID) }
            }) { Text("Ver bono") }
        }
        item {
            OutlinedButton({
                model.runTask { model.openReceipt(record, context, recordID) }
            }) { Text("Ver recibo") }
        }
        item {
            // Renders nothing when the record has no "serviceChange" object. After an answer, the
            // detail is replaced by a fresh pos_detail load for recordID.
            ServiceChangeContext(model, record) {
                // The submitted change is stored by the task; the record is reloaded afterwards.
                model.runTask { detail = model.loadRecord(recordID) }
            }
        }
        // Sale-origin change, offered only when the record is not an appointment. Appointments get
        // the reservation-origin entry further down.
        if (record.optBoolean("canChangeService") && !record.optBoolean("appointment")) {
            item {
                OutlinedButton({
                    model.push(
                        Page(
                            "service_change",
                            "Cambiar servicio",
                            obj("origin" to "pos", "recordID" to recordID)
                        )
                    )
                }) { Text("Cambiar servicio") }
            }
        }
        // New gifts and bookings need a valid record and a positive posID, and the posID is passed
        // on to both pages.
        if (record.optBoolean("valid") && posID > 0) {
            item {
                OutlinedButton({
                    model.push(Page("gift", "Nuevo bono", obj("posID" to posID)))
                }) { Text("Nuevo bono") }
            }
            item {
                OutlinedButton({
                    model.push(Page("booking", "Nueva reserva", obj("posID" to posID)))
                }) { Text("Nueva reserva") }
            }
        }
        // Reissue is gated only by the record's canReissue flag.
        if (record.optBoolean("canReissue")) {
            item {
                OutlinedButton({
                    model.push(Page("invoice_reissue", "Reexpedir factura", obj("recordID" to recordID)))
                }) { Text("Reexpedir factura") }
            }
        }
        // Checks the signed-in user's flags, through model.me, together with the record's
        // canCancel and providerAssignmentEligible flags.
        if (providerAssignmentAvailable(record, model.me)) {
            item {
                OutlinedButton({
                    model.push(Page("reservation_providers", "Asignar prestadoras", obj("recordID" to recordID)))
                }) { Text("Asignar prestadora") }
            }
        }
        if (record.optBoolean("canChangeService") && record.optBoolean("appointment")) {
            item {
                OutlinedButton({
                    model.push(
                        Page(
                            "service_change",
                            "Cambiar servicio",
                            obj("origin" to "reservation", "recordID" to recordID)
                        )
                    )
                }) { Text("Cambiar servicio") }
            }
        }
        // Only records the key; the confirmation dialog at the end of this screen runs it.
        if (record.optBoolean("canDelete")) {
            item {
                OutlinedButton(
                    { action = "pos_delete" },
                    enabled = !model.busy,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Eliminar registro") }
            }
        }
        // Refund is gated by canViewTotals, and the text above the button states that it records
        // counter-entries.
        if (record.optBoolean("canViewTotals")) {
            item {
                Text("La devolucion registra contramovimientos; no transfiere dinero al cliente.")
                OutlinedButton(
                    { action = "pos_refund" },
                    enabled = !model.busy,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Registrar devolucion") }
            }
        }
        // Shows the penalty, which reads as 0.0 when missing, and a reason selector. The cancel
        // button stays disabled until a reason is chosen and no task is running.
        if (record.optBoolean("canCancel")) {
            item {
                KeyValue("Penalidad", money(record.optDouble("penaltyAmount", 0.0)))
                // The first option has an empty value, so leaving "Seleccionar" selected keeps
                // reason empty. Every other option uses the reason text as both its value and its
                // label.
                Select(
                    "Motivo",
                    reason,
                    listOf("" to "Seleccionar") + strings(record, "reasons").map { it to it }
                ) { reason = it }
                OutlinedButton(
                    { action = "reservation_cancel" },
                    enabled = reason.isNotEmpty() && !model.busy
                ) { Text("Cancelar reserva") }
            }
        }
    }
    // A chosen destructive action runs only after confirmation.
    if (action.isNotEmpty()) {
        // Both values are captured when the dialog is drawn, so the task receives what was
        // confirmed even if the state changes while it runs.
        val pending = action
        val cancelReason = reason
        AlertDialog(
            { action = "" },
            confirmButton = {
                TextButton({
                    // action and reason are cleared only after recordAction returns. If it throws,
                    // those assignments are not reached, so the dialog and the reason remain.
                    model.runTask {
                        model.recordAction(pending, cancelReason, recordID)
                        action = ""
                        reason = ""
                    }
                }) { Text("Confirmar") }
            },
            dismissButton = { TextButton({ action = "" }) { Text("Cerrar") } },
            title = { Text(pending) }
        )
    }
}

/**
 * Turns a payment type code into a label. Any code not listed gives "Medio" and the number, for
 * example 42 gives "Medio 42".
 */
fun paymentName(type: Int): String = when (type) {
    3 -> "Adeudado"
    8 -> "Datafono"
    99 -> "Bancolombia"
    109 -> "Bre-b / QR"
    else -> "Medio $type"
}

/**
 * All three flags must be true. optBoolean reads a missing key as false, so any missing flag hides
 * provider assignment.
 */
fun providerAssignmentAvailable(record: JSONObject, permissions: JSONObject): Boolean =
    permissions.optBoolean("assignProviders") && record.optBoolean("canCancel") &&
        record.optBoolean("providerAssignmentEligible")

/**
 * Gives the image address for a gift document by replacing the ".pdf" extension with ".png". For
 * example, the path "/getb/A1.pdf?x=1" becomes "/getb/A1.png?x=1".
 */
fun giftImageURL(url: String): String {
    // URI throws URISyntaxException when the text is not valid URI syntax, before the check below
    // runs.
    val uri = URI(url)
    // require throws IllegalArgumentException unless MediaFiles accepts the address and its path
    // starts with "/getb/" and ends with ".pdf".
    require(MediaFiles.trusted(url) && uri.path.startsWith("/getb/") && uri.path.endsWith(".pdf"))
    // The lookahead replaces ".pdf" only when a query string or the end of the text follows it, so
    // the query itself is kept.
    return url.replace(Regex("\\.pdf(?=\\?|$)"), ".png")
}

// Lists received payments for the chosen method; a tapped payment goes to [selection]
// when given, otherwise it is applied to the account at [pos] after confirmation.
@Composable
fun ReceivedPayments(model: AppModel, pos: Int, selection: ((JSONObject) -> Unit)? = null) {
    // Toggled by the action row; the method selector, search and results show only while it is
    // true.
    var open by remember { mutableStateOf(false) }
    // The method is held as a MutableState so the page helpers can read it. "bancolombia", "qr"
    // and "datafono" are the values they receive.
    val methodState = remember { mutableStateOf("bancolombia") }
    var method by methodState
    var query by remember { mutableStateOf("") }
    // items and more are also held as MutableState, for the same reason: the page helpers replace
    // them directly.
    val itemsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var items by itemsState
    // The payment waiting for confirmation, used only when no selection callback was given.
    var chosen by remember { mutableStateOf<JSONObject?>(null) }
    val moreState = remember { mutableStateOf(false) }
    var more by moreState
    // A new method clears the loaded payments and hides "load more", so the next list comes from a
    // fresh query for that method.
    LaunchedEffect(method) { items = emptyList(); more = false }
    // true loads the first page, and false loads the next page after the ones already loaded.
    fun load(fresh: Boolean) = model.runTask {
        if (fresh) receivedPaymentsFirstPage(model, methodState, itemsState, moreState)
        else receivedPaymentsNextPage(model, methodState, itemsState, moreState)
    }
    ActionRow("Agregar pago recibido", Icons.Default.Payments) { open = !open }
    if (open) Column {
        Select("Medio", method, listOf("bancolombia" to "Bancolombia", "qr" to "Bre-b / QR", "datafono" to "Datafono")) { method = it }
        OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Buscar") })
        Button({ load(true) }, enabled = !model.busy) { Text("Consultar pagos recibidos") }
        // The query filters only the payments already loaded, matching against the label, amount
        // and date joined into one string. A tap hands the payment to selection when one is given,
        // and otherwise sets chosen; taps are ignored while a task runs.
        items.filter { matches("${it.str("label")} ${it.str("amount")} ${it.str("date")}", query) }.forEach { item -> ListItem(headlineContent = { Text(item.str("label")) }, supportingContent = { Text(item.str("date")) }, trailingContent = { Text(money(item.optDouble("amount", 0.0))) }, modifier = Modifier.clickable(enabled = !model.busy) { if (selection != null) selection(item) else chosen = item }) }
        // Shown only while the last page reported more payments.
        if (more) TextButton({ load(false) }, enabled = !model.busy) { Text("Cargar mas pagos") }
    }
    // The confirmation names the payment and its amount, with a missing amount read as 0.0.
    // Dismissing it clears chosen; confirming applies the payment to the account at pos in a task.
    chosen?.let { item -> Confirm("Aplicar pago", "${item.str("label")} por ${money(item.optDouble("amount", 0.0))}", { chosen = null }) { model.runTask { receivedPaymentAdd(model, pos, item) } } }
}

@Composable
fun InlineGift(model: AppModel, number: String) {
    // Keyed on the gift number, so a new number starts with no response and the progress bar shows
    // again.
    var response by remember(number) { mutableStateOf<JSONObject?>(null) }
    // Set only when the lookup throws; a successful lookup never resets it.
    var failed by remember { mutableStateOf(false) }
    // Runs the lookup again whenever the number changes, cancelling a lookup still in progress.
    LaunchedEffect(number) {
        // A lookup that throws is shown as a failed lookup.
        try { response = model.business("gift_lookup", obj("giftNumber" to number)) }
        catch (e: Exception) { failed = true }
    }
    // Copied to a local value so the null check below also covers every later use.
    val lookup = response
    // With no response yet, this shows the failure text if the lookup threw, and the progress bar
    // otherwise. Nothing else is drawn until a response arrives.
    if (lookup == null) {
        if (failed) Text("No se pudo consultar este bono.", style = MaterialTheme.typography.bodySmall)
        else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        return
    }
    // The gift and the permissions come from the same lookup reply.
    val gift = lookup.child("gift"); val permissions = lookup.child("permissions")
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Bono ${gift.str("number")}", style = MaterialTheme.typography.titleSmall)
            StatusText(gift.str("status"))
            Text(gift.str("name")); Text("Para: ${gift.str("recipient")}"); KeyValue("Vence", gift.str("expires"))
            // Booking needs the gift's canUse flag and the createReservations permission, each
            // read as false when missing.
            if (gift.optBoolean("canUse") && permissions.optBoolean("createReservations")) {
                TextButton(onClick = { openBooking(model, gift) }) { Text("Reservar sesiones") }
            }
            // Service changes need a gift that is not deleted and the changeServices permission.
            if (!gift.optBoolean("isDeleted") && permissions.optBoolean("changeServices")) {
                TextButton(onClick = { openServiceChange(model, gift) }) { Text("Cambiar servicios") }
            }
            // The record page is offered for every looked-up gift, whatever its flags.
            TextButton(onClick = { openGiftRecord(model, gift) }) { Text("Opciones de cambio, uso y cancelación") }
            if (gift.optBoolean("canEdit") && permissions.optBoolean("createGifts")) {
                // Disabled while any task runs, like the other model tasks on these screens.
                TextButton(enabled = !model.busy, onClick = { model.runTask { model.editGift(gift) } }) { Text("Editar bono") }
            }
        }
    }
}

// Small state readers and setters used by the customer screens, plus the
// navigation actions for gift bookings, service changes and gift records.

private fun readGift(state: MutableState<JSONObject>): JSONObject = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
/**
 * Each setter replaces the held value. A JSONObject changed in place is never assigned again, so
 * readers of the state are not told about the change.
 */
private fun setGift(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setCustomer(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setSelectedCustomer(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setCustomerDetail(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}
/**
 * Under the default structural equality of mutableStateOf, assigning a list equal to the current
 * one does not notify readers.
 */
internal fun setCustomerList(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}
internal fun setRecord(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setRecordDetail(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
internal fun setRecordInfo(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setRecordTitle(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setRecordNote(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun setRecordDate(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun setRecordMessage(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun setRecordResult(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setPaymentFilter(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setPaymentQuery(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun setPayments(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}
private fun setPaymentDetail(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Opens a booking for the gift, passing its number, posItemID and posID. optInt sends 0 for a
 * missing id.
 */
private fun openBooking(model: AppModel, gift: JSONObject) {
    model.push(
        Page(
            "booking",
            "Agendar bono",
            obj(
                "giftNumber" to str(gift, "number"),
                "posItemID" to gift.optInt("posItemID"),
                "posID" to gift.optInt("posID")
            )
        )
    )
}

/**
 * Same service change page as a sale, but with origin "gift" and the gift number instead of a
 * recordID.
 */
private fun openServiceChange(model: AppModel, gift: JSONObject) {
    model.push(
        Page(
            "service_change",
            "Cambiar servicio",
            obj("origin" to "gift", "giftNumber" to str(gift, "number"))
        )
    )
}

/**
 * Builds the same data a tapped gift card carries, so RecordScreen(page) shows it under the
 * "gifts" kind and loads gift_detail by its id.
 */
private fun openGiftRecord(model: AppModel, gift: JSONObject) {
    // The number is URL-encoded as UTF-8 before it goes into the document address, so characters
    // such as spaces or "/" cannot change the path.
    val number = str(gift, "number")
    model.push(
        Page(
            "record",
            "Bono",
            obj("kind" to "gifts"),
            obj(
                "id" to gift.optInt("id"),
                "title" to "Bono $number",
                "status" to str(gift, "status"),
                "subtitle" to str(gift, "name"),
                "documentURL" to "https://www.gifts.example/getb/${URLEncoder.encode(number, "UTF-8")}.pdf"
            )
        )
    )
}

/**
 * Builds the detail list for one record, and detailKind picks the sections. Delete, refund, cancel
 * and e-mail actions here only store a key in action; they never call the model for that action
 * directly.
 */
private fun LazyListScope.recordScreenLazyContent(
    detailKind: String?,
    data: JSONObject,
    detail: MutableState<JSONObject>,
    permissions: MutableState<JSONObject>,
    model: AppModel,
    action: MutableState<String>,
    context: Context,
    id: Int,
    paymentLinkUrl: MutableState<String>,
    paymentLinkExpiry: MutableState<String>,
    paymentLinkVisible: MutableState<Boolean>,
    actionInfo: MutableState<JSONObject?>,
    pendingAction: MutableState<String?>,
    pendingCancel: MutableState<JSONObject?>
) {
    // The header section is the same one buildContent draws: status, subtitle, date, and notes
    // when they are not empty.
    item {
        StatusText(str(data, "status"))
        Text(str(data, "subtitle"), style = MaterialTheme.typography.titleMedium)
        Text(str(data, "date"))
        if (str(data, "notes").isNotEmpty()) Text(str(data, "notes"))
    }
    if (detailKind == "gifts") {
        // Each gift action needs the gift to be active, plus the per-record flag where there is
        // one, plus the matching permissions flag. optBoolean reads a missing key as false, so a
        // missing flag hides the action.
        if (detail.value.optBoolean("isActive") && detail.value.optBoolean("canEdit") && permissions.value.optBoolean("createGifts")) item { ActionRow("Editar bono", Icons.Default.Edit) { model.editGift(detail.value) } }
        if (detail.value.optBoolean("isActive") && permissions.value.optBoolean("changeServices")) item { ActionRow("Cambiar servicio del bono", Icons.Default.Sync) { openServiceChange(model, detail.value) } }
        if (detail.value.optBoolean("isActive") && detail.value.optBoolean("canDelete") && permissions.value.optBoolean("deleteGifts")) item { ActionRow("Eliminar bono", Icons.Default.Delete) { action.value = "gift_delete" } }
    }
    // The sale section shows the reference and the detail total, then one item per line and one
    // per payment from the loaded detail.
    if (detailKind == "pos") {
        item {
            SectionTitle("Productos")
            Text(str(data, "reference"))
            Text(str(detail.value, "total"), style = MaterialTheme.typography.titleMedium)
        }
        items(detail.value.arr("lines")) { line -> RecordLinesItem(line) }
        item { Text("Pagos", style = MaterialTheme.typography.titleSmall) }
        items(detail.value.arr("payments")) { payment -> RecordPaymentsItem(payment) }
    }
    // Download is offered for any record with a non-blank document address. Sending by mail is
    // offered only for sales and gifts.
    if (str(data, "documentURL").isNotBlank()) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { model.downloadDocument(context, data, detailKind, id) }) { Icon(Icons.Default.Download, null); Text("Descargar") }
                if (detailKind in listOf("pos", "gifts")) {
                    OutlinedButton(onClick = { action.value = "send_pdf" }) { Icon(Icons.Default.PictureAsPdf, null); Text("Enviar PDF por correo") }
                }
            }
        }
    }
    // Gifts also have an image, which can be downloaded or sent by mail under the "send_image"
    // key.
    if (detailKind == "gifts") {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { model.downloadGiftImage(context, data, id) }) { Icon(Icons.Default.Download, null); Text("Descargar imagen") }
                OutlinedButton(onClick = { action.value = "send_image" }) { Icon(Icons.Default.Image, null); Text("Enviar imagen por correo") }
            }
        }
    }
    // Inactive sales get none of these entries. The service change card appears only when the
    // detail holds a "serviceChange" object.
    if (detailKind == "pos" && !statusIsInactive(str(data, "status"))) {
        detail.value.optJSONObject("serviceChange")?.let { change ->
            item {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Cambio de servicio solicitado", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Text("Pago adicional: " + if (change.optBoolean("requestPayment")) "Solicitar" else "No solicitar", style = MaterialTheme.typography.bodySmall)
                        change.arr("lines").forEach { line -> Text(str(line, "kind") + ": " + str(line, "quantity") + " x " + str(line, "name") + " (" + str(line, "gross") + ")", style = MaterialTheme.typography.bodySmall) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Each answer is sent first; the detail is reloaded afterwards, so the
                            // card disappears once the change is no longer pending.
                            Button(onClick = { model.runTask { model.acceptServiceChange(id); detail.value = model.refreshDetail("pos", detail.value) } }) { Text("Aceptar") }
                            OutlinedButton(onClick = { model.runTask { model.declineServiceChange(id); detail.value = model.refreshDetail("pos", detail.value) } }) { Text("No aceptar") }
                        }
                    }
                }
            }
        }
        // A new service change is offered only while none is pending.
        if (permissions.value.optBoolean("changeServices") && detail.value.optJSONObject("serviceChange") == null) item { ActionRow("Cambiar servicio", Icons.Default.Sync) { model.changePosService(id) } }
        if (permissions.value.optBoolean("createGifts")) item { ActionRow("Crear bono", Icons.Default.CardGiftcard) { model.createGift(id) } }
        if (permissions.value.optBoolean("createReservations")) item { ActionRow("Agendar servicio", Icons.Default.EventAvailable) { model.createReservation(id) } }
        // The link's url and expiry are stored, and visibility is set, only after the link request
        // returns.
        if (permissions.value.optBoolean("paymentLinks")) item { ActionRow("Solicitar pago en linea", Icons.Default.Payment) {
            model.runTask {
                val link = model.createPaymentLink(id)
                paymentLinkUrl.value = str(link, "url")
                paymentLinkExpiry.value = str(link, "expiryDate")
                paymentLinkVisible.value = true
            }
        } }
        if (permissions.value.optBoolean("addPOSPayments")) item { ReceivedPayments(model, id) }
        // Loads the sale's conditions into actionInfo and remembers which operation asked for
        // them. The confirm entry below appears only when those conditions allow that operation.
        if (permissions.value.optBoolean("deletePOS")) item { ActionRow("Eliminar POS", Icons.Default.DeleteOutline) {
            model.runTask {
                actionInfo.value = model.posActions(id)
                pendingAction.value = "pos_delete"
            }
        } }
        if (permissions.value.optBoolean("refundPOS")) item { ActionRow("Devolucion", Icons.Default.Undo) {
            model.runTask {
                actionInfo.value = model.posActions(id)
                pendingAction.value = "pos_refund"
            }
        } }
        if (detail.value.optBoolean("canReissueInvoice") && permissions.value.optBoolean("reissueInvoices")) item { ActionRow("Reexpedir factura electronica", Icons.Default.UploadFile) { model.reissueInvoice(id) } }
    }
    if (detailKind == "reservations" && !statusIsInactive(str(data, "status"))) {
        // Provider assignment shows only when providerAssignmentAvailable approves both the record
        // and the permissions.
        if (providerAssignmentAvailable(data, permissions.value)) item { ActionRow("Asignar prestadoras", Icons.Default.Groups) { model.assignProviders(id) } }
        if (permissions.value.optBoolean("createReservations") && permissions.value.optBoolean("changeServices")) item { ActionRow("Cambiar servicio", Icons.Default.Sync) { model.changeReservationService(id) } }
        // Loads the cancellation conditions. A null result leaves nothing to show.
        if (data.optBoolean("canCancel")) item { ActionRow("Cancelar reserva", Icons.Default.EventBusy) {
            model.runTask {
                actionInfo.value = model.cancellationInfo(id)
            }
        } }
    }
    // Loaded delete/refund/cancel conditions, shown with the matching confirmation action
    actionInfo.value?.let { info ->
        item {
            // The same conditions block serves a sale's delete or refund and a reservation's
            // cancellation.
            SectionTitle(if (detailKind == "pos") "Acciones del POS" else "Condiciones de cancelacion")
            Text(str(info, "summary"))
            Text(str(info, "reason"))
            // A sale with an invoice gets a note about the credit note that deletion creates.
            if (info.optBoolean("hasInvoice")) Text("Se generara la nota credito en Alegra. Si falla, no se eliminara el POS.")
        }
        if (detailKind == "pos") {
            // The confirm entry needs both the operation that loaded the conditions and the
            // conditions' own permission for it.
            if (pendingAction.value == "pos_delete" && info.optBoolean("canDelete")) {
                // Banners are cleared before the confirmation opens, so an older message is not
                // shown next to it.
                item { ActionRow("Eliminar POS", Icons.Default.DeleteOutline) { model.clearMessage(); action.value = "pos_delete" } }
            }
            if (pendingAction.value == "pos_refund" && info.optBoolean("canRefund")) {
                item { ActionRow("Devolucion", Icons.Default.Undo) { model.clearMessage(); action.value = "pos_refund" } }
            }
        } else if (info.optBoolean("canCancel")) {
            item {
                ActionRow("Cancelar servicio", Icons.Default.EventBusy) {
                    // The conditions are wrapped under "cancel" for the pending cancellation.
                    pendingCancel.value = JSONObject().put("cancel", info)
                    model.clearMessage()
                    action.value = "reservation_cancel"
                }
            }
        }
    }
}

/**
 * The record page's list. Sales show their lines and payments, gifts their documents, and each
 * action appears only with the permission it needs. Delete and refund load their conditions into
 * confirmResult and name themselves in action, which opens RecordScreen's confirmation; a
 * reservation cancel asks for the reason first and passes it on in confirmInput.
 */
private fun LazyListScope.buildContent(
    kind: String,
    data: JSONObject,
    detail: MutableState<JSONObject>,
    permissions: MutableState<JSONObject>,
    model: AppModel,
    action: MutableState<String>,
    context: Context,
    id: Int,
    paymentBalance: MutableState<JSONObject>,
    amount: MutableState<String>,
    balanceDialog: MutableState<Boolean>,
    confirmResult: MutableState<JSONObject?>,
    inputText: MutableState<String>,
    confirmInput: MutableState<String>
) {
    // The record summary from the Page data is always drawn first, whatever the kind.
    item {
        StatusText(str(data, "status"))
        Text(str(data, "subtitle"), style = MaterialTheme.typography.titleMedium)
        Text(str(data, "date"))
        if (str(data, "notes").isNotEmpty()) Text(str(data, "notes"))
    }
    // Sales and gifts wait for their detail, which RecordScreen loads.
    if (kind in listOf("pos", "gifts") && detail.value.length() == 0) item(content = ComposableSingletonsCustomerScreens.linearProgressItem)
    // Lines and payments come from the loaded detail, so they stay empty until it arrives.
    if (kind == "pos") {
        item {
            SectionTitle("Productos")
            Text(str(detail.value, "total"), style = MaterialTheme.typography.titleMedium)
        }
        items(detail.value.arr("lines")) { line -> RecordLinesItem(line) }
        item(content = ComposableSingletonsCustomerScreens.paymentsSectionTitle)
        items(detail.value.arr("payments")) { payment -> RecordPaymentsItem(payment) }
    }
    // Opening the document works for every kind. Sending by mail sets "send_pdf", whose "send_"
    // prefix picks the sending message in the confirmation.
    if (str(data, "documentURL").isNotBlank()) item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ model.downloadDocument(context, data, kind, id) }, content = ComposableSingletonsCustomerScreens.viewPdfButtonContent)
            if (kind in listOf("pos", "gifts")) OutlinedButton({ action.value = "send_pdf" }, content = ComposableSingletonsCustomerScreens.sendPdfButtonContent)
        }
    }
    // Gift entries beyond the documents need isActive in the loaded detail, so none of them shows
    // before the detail arrives.
    if (kind == "gifts") {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ model.downloadGiftImage(context, data, id) }, content = ComposableSingletonsCustomerScreens.viewPngButtonContent)
                OutlinedButton({ action.value = "send_image" }, content = ComposableSingletonsCustomerScreens.sendPngButtonContent)
            }
        }
        // Editing needs an active gift, its canEdit flag and the createGifts permission.
        if (detail.value.optBoolean("isActive") && detail.value.optBoolean("canEdit") && permissions.value.optBoolean("createGifts")) item { OutlinedButton({ model.editGift(detail.value) }, content = ComposableSingletonsCustomerScreens.editVoucherButtonContent) }
        if (detail.value.optBoolean("isActive") && permissions.value.optBoolean("changeServices")) item { OutlinedButton({ openServiceChange(model, detail.value) }, content = ComposableSingletonsCustomerScreens.changeServiceButtonContent) }
        // Deletion only names itself in action; the gift is deleted after confirmation.
        if (detail.value.optBoolean("isActive") && detail.value.optBoolean("canDelete") && permissions.value.optBoolean("deleteGifts")) item { ActionRow("Eliminar bono", Icons.Default.Delete) { action.value = "gift_delete" } }
    }
    // Only sales whose status is not inactive get the service change and money entries.
    if (kind == "pos" && !statusIsInactive(str(data, "status"))) {
        // Shows a pending service change from the detail. After an answer, the detail is replaced
        // by a fresh pos_detail load for this id.
        item { ServiceChangeContext(model, detail.value) { model.runTask { detail.value = model.loadRecord(id) } } }
        // A new service change is offered only while no change is pending in the detail.
        if (permissions.value.optBoolean("changeServices") && detail.value.optJSONObject("serviceChange") == null) item { OutlinedButton({ model.changePosService(id) }, content = ComposableSingletonsCustomerScreens.changeServiceButtonContent) }
        if (permissions.value.optBoolean("createGifts")) item { ActionRow("Crear bono", Icons.Default.CardGiftcard) { model.createGift(id) } }
        if (permissions.value.optBoolean("createReservations")) item { OutlinedButton({ model.createReservation(id) }, content = ComposableSingletonsCustomerScreens.scheduleButtonContent) }
        // The payment options fill the balance and the amount before the dialog opens.
        if (permissions.value.optBoolean("paymentLinks")) item { ActionRow(stringResource(R.string.pay_balance), Icons.Default.Payment) { model.runTask { recordPaymentOptionsLoad(model, id, paymentBalance, amount, balanceDialog) } } }
        // Received payments are applied to this sale's id.
        if (permissions.value.optBoolean("addPOSPayments")) item { ReceivedPayments(model, id) }
        // Needs the deletePOS permission. The conditions are loaded in a task before any
        // confirmation shows.
        if (permissions.value.optBoolean("deletePOS")) item { ActionRow("Eliminar POS", Icons.Default.DeleteOutline) { model.runTask { recordPosDeleteLoad(model, id, confirmResult, action) } } }
        if (permissions.value.optBoolean("refundPOS")) item { ActionRow("Devolucion", Icons.Default.Undo) { model.runTask { recordPosRefundLoad(model, id, confirmResult, action) } } }
        if (detail.value.optBoolean("canReissueInvoice") && permissions.value.optBoolean("reissueInvoices")) item { ActionRow("Reexpedir factura electronica", Icons.Default.UploadFile) { model.reissueInvoice(id) } }
    }
    // Inactive reservations get no actions.
    if (kind == "reservations" && !statusIsInactive(str(data, "status"))) {
        // Provider assignment here checks the business permissions, where the second RecordScreen
        // checks the user's flags through model.me.
        if (providerAssignmentAvailable(data, permissions.value)) item { ActionRow("Asignar prestadoras", Icons.Default.Groups) { model.assignProviders(id) } }
        if (permissions.value.optBoolean("createReservations") && permissions.value.optBoolean("changeServices")) item { OutlinedButton({ model.changeReservationService(id) }, content = ComposableSingletonsCustomerScreens.changeServiceButtonContent) }
        // The cancellation preview goes into confirmResult, which adds the conditions block and
        // the reason field below.
        if (data.optBoolean("canCancel")) item { ActionRow("Cancelar reserva", Icons.Default.EventBusy) { model.runTask { recordCancelPreviewLoad(model, id, confirmResult) } } }
    }
    // The loaded conditions stay on the list, so a dismissed confirmation can be asked for again.
    confirmResult.value?.let { info ->
        item {
            // A sale's conditions are titled as POS actions; any other kind's are titled as
            // cancellation conditions.
            SectionTitle(if (kind == "pos") "Acciones del POS" else "Condiciones de cancelacion")
            Text(str(info, "summary"))
            Text(str(info, "reason"))
        }
        if (kind == "pos") {
            // Each confirm button needs the condition flag and the matching permission, checked
            // again at the time of drawing.
            if (info.optBoolean("canDelete") && permissions.value.optBoolean("deletePOS")) item { Button({ action.value = "pos_delete" }, content = ComposableSingletonsCustomerScreens.confirmDeleteButtonContent) }
            if (info.optBoolean("canRefund") && permissions.value.optBoolean("refundPOS")) item { Button({ action.value = "pos_refund" }, content = ComposableSingletonsCustomerScreens.registerReturnButtonContent) }
        } else if (info.optBoolean("canCancel")) item {
            // The reason text is kept in inputText, and the cancel button is disabled while the
            // text is blank; for example, only spaces keep it disabled.
            OutlinedTextField(inputText.value, { inputText.value = it }, Modifier.fillMaxWidth(), label = { Text("Motivo") })
            // The reason is captured when the confirmation opens.
            Button({ confirmInput.value = inputText.value; action.value = "reservation_cancel" }, enabled = inputText.value.isNotBlank(), content = ComposableSingletonsCustomerScreens.cancelBookingButtonContent)
        }
    }
}

/** The signed-in user, whose flags gate the record actions; empty without a session. */
val AppModel.me: JSONObject get() = session?.child("user") ?: JSONObject()

/** Clears the banners, so the next confirmation starts clean. */
fun AppModel.clearMessage() {
    // Both banners are cleared together, so neither the last error nor the last notice stays on
    // screen.
    error = null
    notice = null
}

/**
 * Opens the gift page in edit mode with the given gift as the page data.
 */
fun AppModel.editGift(gift: JSONObject) = push(Page("gift", "Editar bono", obj("edit" to true), gift))

/**
 * Opens a new gift page tied to the sale through posID.
 */
fun AppModel.createGift(posID: Int) = push(Page("gift", "Nuevo bono", obj("posID" to posID)))

/**
 * Opens a new booking page tied to the sale through posID.
 */
fun AppModel.createReservation(posID: Int) = push(Page("booking", "Nueva reserva", obj("posID" to posID)))

/**
 * Service change with origin "pos"; the reservation variant below differs only in its origin.
 */
fun AppModel.changePosService(recordID: Int) =
    push(Page("service_change", "Cambiar servicio", obj("origin" to "pos", "recordID" to recordID)))

fun AppModel.changeReservationService(recordID: Int) =
    push(Page("service_change", "Cambiar servicio", obj("origin" to "reservation", "recordID" to recordID)))

/**
 * Opens the invoice reissue page for the record.
 */
fun AppModel.reissueInvoice(recordID: Int) =
    push(Page("invoice_reissue", "Reexpedir factura", obj("recordID" to recordID)))

/**
 * Opens provider assignment for the reservation.
 */
fun AppModel.assignProviders(recordID: Int) =
    push(Page("reservation_providers", "Asignar prestadoras", obj("recordID" to recordID)))

/**
 * Accepting and declining send the same recordID body to two different endpoints.
 */
suspend fun AppModel.acceptServiceChange(recordID: Int) =
    mutateBusiness("service_change_accept", obj("recordID" to recordID))

suspend fun AppModel.declineServiceChange(recordID: Int) =
    mutateBusiness("service_change_decline", obj("recordID" to recordID))

/** A fresh pos_detail for the record. */
suspend fun AppModel.loadRecord(recordID: Int): JSONObject {
    // recordDetailLoad fills this state. The !! below throws NullPointerException if the state is
    // still null afterwards.
    val detail = mutableStateOf<JSONObject?>(null)
    recordDetailLoad(this, recordID, detail)
    return detail.value!!
}

/** Reloads a sale or gift detail by the id it carries. */
suspend fun AppModel.refreshDetail(kind: String, detail: JSONObject): JSONObject =
    if (kind == "pos") loadRecord(detail.optInt("id"))
    else business("gift_detail", obj("recordID" to detail.optInt("id")))

/** The delete and refund conditions of a sale (summary, reason, hasInvoice, canDelete, canRefund). */
suspend fun AppModel.posActions(recordID: Int): JSONObject =
    business("pos_action_preview", obj("recordID" to recordID))

/** The cancellation conditions of a reservation. */
suspend fun AppModel.cancellationInfo(recordID: Int): JSONObject? {
    // Returns null when recordCancelPreviewLoad leaves the state empty, and callers must handle
    // that.
    val preview = mutableStateOf<JSONObject?>(null)
    recordCancelPreviewLoad(this, recordID, preview)
    return preview.value
}

/** Creates an online payment link for the sale; the reply carries url and expiryDate. */
suspend fun AppModel.createPaymentLink(recordID: Int): JSONObject =
    mutateBusiness("payment_link_create", obj("recordID" to recordID, "giftNumber" to ""))

/** A confirmed delete, refund or cancel of the record, with the chosen reason. */
suspend fun AppModel.recordAction(action: String, reason: String, recordID: Int) =
    runRecordAction(action, this, "", recordID, mutableStateOf(null), mutableStateOf(reason))

/**
 * A null kind is passed on as an empty string.
 */
fun AppModel.downloadDocument(context: Context, record: JSONObject, kind: String?, id: Int) =
    runTask { viewRecordDocument(context, record, kind.orEmpty(), id) }

/**
 * Runs the image download as a model task, like the document download above it.
 */
fun AppModel.downloadGiftImage(context: Context, record: JSONObject, id: Int) =
    runTask { viewGiftImage(record, context, id) }

/** Opens the gift's PDF, found by its number. */
suspend fun AppModel.openGift(context: Context, record: JSONObject, number: String, posID: Int) =
    viewRecordDocument(
        context,
        record.merged(obj("documentURL" to "https://www.gifts.example/getb/${URLEncoder.encode(number, "UTF-8")}.pdf")),
        "bono",
        posID
    )

/** Opens the record's own document, its receipt. */
suspend fun AppModel.openReceipt(record: JSONObject, context: Context, recordID: Int) =
    viewRecordDocument(context, record, "recibo", recordID)

/**
 * Text such as "150000" or "150000.5" as whole pesos; anything else, zero or less gives null.
 */
fun String.pesos(): Long? = trim().toDoubleOrNull()?.takeIf { it > 0 }?.let { Math.round(it) }

/**
 * The extension String.pesos() and this function would both compile to a static pesos(String) in
 * the same file class. The JVM name keeps the two signatures apart.
 */
@JvmName("pesosOf")
fun pesos(text: String): Long? = text.pesos()

/** Delivered, cancelled and inactive reservations take no more status changes. */
fun reservationIsClosed(record: JSONObject): Boolean =
    statusIsInactive(record.str("status")) || "entregad" in normalized(record.str("status"))

/** Marks the reservation as delivered, without notifying the contact. */
fun reservationDelivery(record: JSONObject): JSONObject =
    obj("orderId" to record.optLong("id"), "status" to "delivered", "notifyContact" to false)

/**
 * The out projection lets this read a MutableState holding any List subtype, such as a
 * MutableList.
 */
internal fun saleScreenLines(state: MutableState<out List<JSONObject>>): List<JSONObject> = state.value
internal fun setSaleScreenLines(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}
internal fun saleScreenPayments(state: MutableState<out List<JSONObject>>): List<JSONObject> = state.value
internal fun setSaleScreenPayments(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}
internal fun saleScreenQuote(state: MutableState<JSONObject?>): JSONObject? = state.value
/**
 * The setter takes a non-null value, so it can replace the quote but never clear it.
 */
internal fun setSaleScreenQuote(state: MutableState<JSONObject?>, value: JSONObject) {
    state.value = value
}
internal fun saleScreenCreated(state: MutableState<JSONObject?>): JSONObject? = state.value
internal fun setSaleScreenCreated(state: MutableState<JSONObject?>, value: JSONObject) {
    state.value = value
}

/**
 * Adds delta to the quantity of this line (the same object) in place; a quantity of zero or
 * less drops the line.
 */
internal fun adjustQuantity(lines: MutableList<JSONObject>, line: JSONObject, delta: Int) {
    // The line is found by identity, so an equal copy that is a different object is not found, and
    // the list is left unchanged.
    val index = lines.indexOfFirst { it === line }
    // When the line is not in the list, the call does nothing.
    if (index < 0) return
    // A missing quantity reads as 0. For example, quantity 2 and delta -1 give 1, while delta -2
    // gives 0.
    val quantity = line.optInt("quantity") + delta
    // A positive quantity puts the merged line at the same index. Zero or less removes that index.
    if (quantity > 0) lines[index] = merged(line, obj("quantity" to quantity)) else lines.removeAt(index)
}

/** Removes the first payment equal to this one. */
internal fun removePayment(payments: MutableState<MutableList<JSONObject>>, payment: JSONObject) {
    // A new list is built and assigned, so readers of the state are told. remove takes out at most
    // one matching entry.
    payments.value = payments.value.toMutableList().apply { remove(payment) }
}

/**
 * The pending service change of a record, if it has one, with its lines. Accepting, declining or
 * retrying its invoice runs as a task; once that task is over, onChanged runs so the caller can
 * reload the record.
 */
@Composable
fun ServiceChangeContext(model: AppModel, record: JSONObject, onChanged: () -> Unit) {
    // Without a "serviceChange" object on the record, nothing is drawn and the effect below is
    // never set up.
    val change = record.optJSONObject("serviceChange") ?: return
    // Uses "recordID", then "id", then 0, so the same card works for both record shapes.
    val recordID = record.optInt("recordID", record.optInt("id"))
    // Set after an answer's request returns. The effect waits for busy to drop before calling
    // onChanged, so the reload starts only after the task is over.
    var answered by remember { mutableStateOf(false) }
    // Keyed on both values. While busy is still true the effect does nothing; when busy turns
    // false it runs again and the check passes.
    LaunchedEffect(answered, model.busy) {
        if (answered && !model.busy) {
            // Cleared before the callback, so the same answer triggers onChanged only once.
            answered = false
            onChanged()
        }
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Cambio de servicio solicitado", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text("Pago adicional: " + if (change.optBoolean("requestPayment")) "Solicitar" else "No solicitar", style = MaterialTheme.typography.bodySmall)
            change.arr("lines").forEach { line -> Text(str(line, "kind") + ": " + str(line, "quantity") + " x " + str(line, "name") + " (" + str(line, "gross") + ")", style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // What the change allows: accept or decline it while it can be applied or cancelled, retry its invoice once applied.
                if (change.optBoolean("canApply")) Button(onClick = { model.runTask { model.acceptServiceChange(recordID); answered = true } }, enabled = !model.busy) { Text("Aceptar") }
                // Retrying the invoice sets answered after the request returns, like accepting and
                // declining, so the record reloads afterwards as well.
                if (change.optBoolean("canRetryInvoice")) Button(onClick = { model.runTask { model.mutateBusiness("service_change_invoice_retry", obj("recordID" to recordID)); answered = true } }, enabled = !model.busy) { RetryInvoiceButton() }
                // Declining calls the same decline endpoint as recordScreenLazyContent's "No
                // aceptar" button.
                if (change.optBoolean("canCancel")) OutlinedButton(onClick = { model.runTask { model.declineServiceChange(recordID); answered = true } }, enabled = !model.busy) { Text("No aceptar") }
            }
        }
    }
}

/** The id a service-change candidate is selected and counted by. */
internal fun serviceChangeCandidateID(item: JSONObject): String = str(item, "id")

/** Makes this candidate the source of the change. */
internal class ServiceChangeCandidateClick(
    private val source: String,
    private val sourceIdState: MutableState<String>,
) : () -> Unit {
    // Selecting a candidate stores its id as the source. ServiceChangeTrailing compares against
    // this id to decide which row gets the quantity controls.
    override fun invoke() {
        sourceIdState.value = source
    }
}

@Composable
internal fun ServiceChangeHeadline(item: JSONObject) {
    // The candidate's name is the row headline.
    Text(str(item, "name"))
}

/** Quantity and value of an eligible candidate, or why it cannot change. */
@Composable
internal fun ServiceChangeSupporting(item: JSONObject) {
    // Eligible candidates show quantity times gross value, with a missing gross read as 0.0.
    // Others show their reason in the error color.
    if (item.optBoolean("eligible")) Text("${item.optInt("quantity")} x ${money(item.optDouble("gross", 0.0))}")
    else Text(str(item, "reason"), color = MaterialTheme.colorScheme.error)
}

/**
 * The selected candidate gets a quantity from 1 to its own quantity, which starts at all of it;
 * the others show nothing.
 */
@Composable
internal fun ServiceChangeTrailing(
    source: String,
    sourceIdState: MutableState<String>,
    item: JSONObject,
    quantitiesState: MutableState<MutableMap<String, Int>>,
) {
    // Only the selected candidate draws the stepper; every other row returns early.
    if (sourceIdState.value != source) return
    // Until a quantity is stored for this candidate, it is taken as the candidate's whole
    // quantity.
    val quantity = quantitiesState.value[source] ?: item.optInt("quantity")
    // Copies the map before storing, so a new map is assigned and readers of the state are told.
    fun set(value: Int) {
        quantitiesState.value = quantitiesState.value.toMutableMap().apply { put(source, value) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The minus button stops at 1. For a candidate with quantity 3, the stepper ranges over 1,
        // 2 and 3.
        IconButton({ set(quantity - 1) }, enabled = quantity > 1) { Icon(Icons.Default.Remove, null) }
        Text(quantity.toString())
        // The plus button stops at the candidate's own quantity, so a source change can never take
        // more than the candidate holds.
        IconButton({ set(quantity + 1) }, enabled = quantity < item.optInt("quantity")) { Icon(Icons.Default.Add, null) }
    }
}
