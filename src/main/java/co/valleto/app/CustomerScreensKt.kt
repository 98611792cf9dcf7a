package co.valleto.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Builds the detail list for one record, and detailKind picks the sections. Delete, refund, cancel
 * and e-mail actions here only store a key in message; they never call the model for that action
 * directly.
 */
private fun LazyListScope.recordScreenLazyContent(
    detailKind: String?,
    data: JSONObject,
    posDetail: MutableState<JSONObject>,
    counters: MutableState<JSONObject>,
    model: AppModel,
    message: MutableState<String>,
    context: Context,
    token: Int,
    paymentLinkUrl: MutableState<String>,
    paymentLinkExpiry: MutableState<String>,
    paymentLinkVisible: MutableState<Boolean>,
    actionInfo: MutableState<JSONObject?>,
    pendingAction: MutableState<String?>,
    pendingCancel: MutableState<JSONObject?>
) {
    item {
        StatusText(str(data, "status"))
        Text(str(data, "subtitle"), style = MaterialTheme.typography.titleMedium)
        Text(str(data, "date"))
        // An empty notes value adds no line at all, rather than a blank one.
        if (str(data, "notes").isNotEmpty()) Text(str(data, "notes"))
    }
    if (detailKind == "gifts") {
        // Each gift action needs the gift to be active, plus the per-record flag where there is
        // one, plus the matching counters flag. optBoolean reads a missing key as false, so a
        // missing flag hides the action.
        if (posDetail.value.optBoolean("isActive") && posDetail.value.optBoolean("canEdit") && counters.value.optBoolean("createGifts")) item { ActionRow("Editar bono", Icons.Default.Edit) { model.editGift(posDetail.value) } }
        if (posDetail.value.optBoolean("isActive") && counters.value.optBoolean("changeServices")) item { ActionRow("Cambiar servicio del bono", Icons.Default.Sync) { model.changeGiftService(posDetail.value) } }
        if (posDetail.value.optBoolean("isActive") && posDetail.value.optBoolean("canDelete") && counters.value.optBoolean("deleteGifts")) item { ActionRow("Eliminar bono", Icons.Default.Delete) { message.value = "gift_delete" } }
    }
    if (detailKind == "pos") {
        item {
            SectionTitle("Productos")
            Text(str(data, "reference"))
            Text(str(posDetail.value, "total"), style = MaterialTheme.typography.titleMedium)
        }
        items(posDetail.value.arr("lines")) { line -> LineItem(line) }
        item { Text("Pagos", style = MaterialTheme.typography.titleSmall) }
        items(posDetail.value.arr("payments")) { payment -> PaymentItem(payment) }
    }
    // The download row needs a non-blank documentURL, and e-mailing the PDF is offered only for
    // pos and gifts.
    if (str(data, "documentURL").isNotBlank()) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { model.downloadDocument(context, data, detailKind, token) }) { Icon(Icons.Default.Download, null); Text("Descargar") }
                if (detailKind in listOf("pos", "gifts")) {
                    OutlinedButton(onClick = { message.value = "send_pdf" }) { Icon(Icons.Default.PictureAsPdf, null); Text("Enviar PDF por correo") }
                }
            }
        }
    }
    if (detailKind == "gifts") {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { model.downloadGiftImage(context, data, token) }) { Icon(Icons.Default.Download, null); Text("Descargar imagen") }
                OutlinedButton(onClick = { message.value = "send_image" }) { Icon(Icons.Default.Image, null); Text("Enviar imagen por correo") }
            }
        }
    }
    // Service-change and POS actions are skipped when the status counts as inactive.
    if (detailKind == "pos" && !statusIsInactive(str(data, "status"))) {
        posDetail.value.optJSONObject("serviceChange")?.let { change ->
            item {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Cambio de servicio solicitado", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Text("Pago adicional: " + if (change.optBoolean("requestPayment")) "Solicitar" else "No solicitar", style = MaterialTheme.typography.bodySmall)
                        change.arr("lines").forEach { line -> Text(str(line, "kind") + ": " + str(line, "quantity") + " x " + str(line, "name") + " (" + str(line, "gross") + ")", style = MaterialTheme.typography.bodySmall) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Accept and decline each refresh the detail after the call, inside
                            // the same task, so the card goes away once serviceChange is cleared.
                            Button(onClick = { model.runTask { model.acceptServiceChange(token); posDetail.value = model.refreshDetail("pos", posDetail.value) } }) { Text("Aceptar") }
                            OutlinedButton(onClick = { model.runTask { model.declineServiceChange(token); posDetail.value = model.refreshDetail("pos", posDetail.value) } }) { Text("No aceptar") }
                        }
                    }
                }
            }
        }
        // This action is hidden while a change is pending, so at most one service change is
        // offered at a time.
        if (counters.value.optBoolean("changeServices") && posDetail.value.optJSONObject("serviceChange") == null) item { ActionRow("Cambiar servicio", Icons.Default.Sync) { model.changePosService(token) } }
        if (counters.value.optBoolean("createGifts")) item { ActionRow("Crear bono", Icons.Default.CardGiftcard) { model.createGift(token) } }
        if (counters.value.optBoolean("createReservations")) item { ActionRow("Agendar servicio", Icons.Default.EventAvailable) { model.createReservation(token) } }
        // The url and expiry are written before visible is set to true, so the link is shown only
        // with both values filled.
        if (counters.value.optBoolean("paymentLinks")) item { ActionRow("Solicitar pago en linea", Icons.Default.Payment) {
            model.runTask {
                val link = model.createPaymentLink(token)
                paymentLinkUrl.value = str(link, "url")
                paymentLinkExpiry.value = str(link, "expiryDate")
                paymentLinkVisible.value = true
            }
        } }
        if (counters.value.optBoolean("addPOSPayments")) item { ReceivedPayments(model, token) }
        // Delete and refund both load the same posActions result. pendingAction records which one
        // was asked for, so the block below shows only that confirmation.
        if (counters.value.optBoolean("deletePOS")) item { ActionRow("Eliminar POS", Icons.Default.DeleteOutline) {
            model.runTask {
                actionInfo.value = model.posActions(token)
                pendingAction.value = "pos_delete"
            }
        } }
        if (counters.value.optBoolean("refundPOS")) item { ActionRow("Devolucion", Icons.Default.Undo) {
            model.runTask {
                actionInfo.value = model.posActions(token)
                pendingAction.value = "pos_refund"
            }
        } }
        if (posDetail.value.optBoolean("canReissueInvoice") && counters.value.optBoolean("reissueInvoices")) item { ActionRow("Reexpedir factura electronica", Icons.Default.UploadFile) { model.reissueInvoice(token) } }
    }
    if (detailKind == "reservations" && !statusIsInactive(str(data, "status"))) {
        // Provider assignment shows only when providerAssignmentAvailable approves both the record
        // and the counters.
        if (providerAssignmentAvailable(data, counters.value)) item { ActionRow("Asignar prestadoras", Icons.Default.Groups) { model.assignProviders(token) } }
        if (counters.value.optBoolean("createReservations") && counters.value.optBoolean("changeServices")) item { ActionRow("Cambiar servicio", Icons.Default.Sync) { model.changeReservationService(token) } }
        // Only actionInfo is loaded, with no pendingAction. The non-pos branch below checks
        // canCancel from the info and ignores pendingAction.
        if (data.optBoolean("canCancel")) item { ActionRow("Cancelar reserva", Icons.Default.EventBusy) {
            model.runTask {
                actionInfo.value = model.cancellationInfo(token)
            }
        } }
    }
    // Loaded delete/refund/cancel conditions, shown with the matching confirmation action
    actionInfo.value?.let { info ->
        item {
            SectionTitle(if (detailKind == "pos") "Acciones del POS" else "Condiciones de cancelacion")
            Text(str(info, "summary"))
            Text(str(info, "reason"))
            if (info.optBoolean("hasInvoice")) Text("Se generara la nota credito en Alegra. Si falla, no se eliminara el POS.")
        }
        if (detailKind == "pos") {
            // The matching button appears only when pendingAction names it and the loaded info
            // allows it. A stale actionInfo from the other action shows no button.
            if (pendingAction.value == "pos_delete" && info.optBoolean("canDelete")) {
                // clearMessage runs before the key is set, so the new key is the last write.
                item { ActionRow("Eliminar POS", Icons.Default.DeleteOutline) { model.clearMessage(); message.value = "pos_delete" } }
            }
            if (pendingAction.value == "pos_refund" && info.optBoolean("canRefund")) {
                item { ActionRow("Devolucion", Icons.Default.Undo) { model.clearMessage(); message.value = "pos_refund" } }
            }
        } else if (info.optBoolean("canCancel")) {
            item {
                ActionRow("Cancelar servicio", Icons.Default.EventBusy) {
                    // The conditions are stored wrapped under "cancel" rather than as the bare
                    // info object.
                    pendingCancel.value = JSONObject().put("cancel", info)
                    model.clearMessage()
                    message.value = "reservation_cancel"
                }
            }
        }
    }
}
