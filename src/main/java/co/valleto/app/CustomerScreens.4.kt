package co.valleto.app

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.net.URI
import org.json.JSONObject

@Composable
fun RecordScreen(
    model: AppModel,
    record: JSONObject
) {
    // This is keyed on record, so a different record resets it, and a reload after a service
    // change replaces it.
    var detail by remember(record) { mutableStateOf(record) }
    val context = LocalContext.current
    // This falls back to auxNumber and is 0 when neither key exists. Actions that need a POS check
    // for posID > 0.
    val posID = record.optInt("posID", record.optInt("auxNumber"))
    // The lookup order is recordID, then id, then auxNumber, then 0.
    val recordID = record.optInt(
        "recordID",
        record.optInt("id", record.optInt("auxNumber"))
    )
    var action by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }

    LazyColumn {
        if (record.optBoolean("canEdit")) {
            item {
                OutlinedButton({
                    model.push(Page("gift", "Editar bono", obj("edit" to true), detail))
                }) { Text("Editar bono") }
            }
        }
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
        item {
            // Reloaded detail is used first, then the original record, then 0.
            KeyValue("Total", money(detail.optDouble("total", record.optDouble("total", 0.0))))
            KeyValue("Pagado", money(detail.optDouble("paid", record.optDouble("paid", 0.0))))
            SectionTitle("Articulos")
        }
        item {
            val number = str(detail, "number")
            OutlinedButton({
                model.runTask { model.openGift(context, record, number, posID) }
            }) { Text("Ver bono") }
        }
        item {
            OutlinedButton({
                model.runTask { model.openReceipt(record, context, recordID) }
            }) { Text("Ver recibo") }
        }
        item {
            ServiceChangeContext(model, record) {
                // The submitted change is stored by the task; the record is reloaded afterwards.
                model.runTask { detail = model.loadRecord(recordID) }
            }
        }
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
        if (record.optBoolean("canReissue")) {
            item {
                OutlinedButton({
                    model.push(Page("invoice_reissue", "Reexpedir factura", obj("recordID" to recordID)))
                }) { Text("Reexpedir factura") }
            }
        }
        // This needs the assignProviders permission and both record flags.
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
        if (record.optBoolean("canDelete")) {
            item {
                // The button is disabled while a task is busy, so a new confirmation cannot open
                // mid-task.
                OutlinedButton(
                    { action = "pos_delete" },
                    enabled = !model.busy,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Eliminar registro") }
            }
        }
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
        if (record.optBoolean("canCancel")) {
            item {
                KeyValue("Penalidad", money(record.optDouble("penaltyAmount", 0.0)))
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
        // The action and reason are captured when the dialog is built, so the task runs with the
        // values that were confirmed.
        val pending = action
        val cancelReason = reason
        AlertDialog(
            { action = "" },
            confirmButton = {
                TextButton({
                    // The action and reason are cleared only after recordAction returns, so the
                    // dialog stays open while it runs and stays open if it throws.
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
 * Unknown codes show as "Medio <code>".
 */
fun paymentName(type: Int): String = when (type) {
    3 -> "Adeudado"
    8 -> "Datafono"
    99 -> "Bancolombia"
    109 -> "Bre-b / QR"
    else -> "Medio $type"
}

fun providerAssignmentAvailable(record: JSONObject, permissions: JSONObject): Boolean =
    permissions.optBoolean("assignProviders") && record.optBoolean("canCancel") &&
        record.optBoolean("providerAssignmentEligible")

fun giftImageURL(url: String): String {
    val uri = URI(url)
    // This throws IllegalArgumentException unless the URL passes MediaFiles.trusted and its path
    // starts with "/getb/" and ends with ".pdf". A malformed URL already throws in URI().
    require(MediaFiles.trusted(url) && uri.path.startsWith("/getb/") && uri.path.endsWith(".pdf"))
    // Only a ".pdf" that sits right before the query or at the end is swapped, so
    // "/getb/a.pdf?v=2" becomes "/getb/a.png?v=2".
    return url.replace(Regex("\\.pdf(?=\\?|$)"), ".png")
}
