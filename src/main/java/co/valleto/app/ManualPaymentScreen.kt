/*
 * Registers a manual payment of a fixed medium, taken from the page's "kind" field, against a
 * chosen branch, with a reference, amount, date, time and an attached proof file. Picking a file
 * reads it off the main thread and stores its Base64 payload with a display name in proof.
 * Registrar opens a confirmation dialog, and only confirming it sends app_payment_create through
 * model.runTask. A nonzero paymentID from the response swaps the form for a success message.
 */
package co.valleto.app

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDateTime
import java.time.ZoneId

@Composable
fun ManualPaymentScreen(model: AppModel, page: Page) {
    val kind = str(page.fields, "kind")
    // A missing branchID or "0" counts as unset and falls back to the first branch. With no
    // branches it stays empty, which keeps Registrar disabled.
    var branch by remember { mutableStateOf(str(page.fields, "branchID").takeIf { it != "0" && it.isNotEmpty() } ?: model.branches.firstOrNull()?.let { str(it, "id") } ?: "") }
    var reference by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // The zone is fixed to Bogota, so the default date and time follow Colombian local time
    // whatever the device zone is; remember keeps it from being re-read on recomposition.
    val now = remember { LocalDateTime.now(ZoneId.of("America/Bogota")) }
    var date by remember { mutableStateOf(now.toLocalDate().toString()) }
    // Zero-padded to HH:mm, so 9:05 becomes "09:05", which the submit step extends to "09:05:00".
    var time by remember { mutableStateOf(String.format("%02d:%02d", now.hour, now.minute)) }
    // Holds the Base64 payload first and the display file name second; the name also replaces the
    // attach button's text.
    var proof by remember { mutableStateOf<Pair<String, String>?>(null) }
    var preparing by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    var paymentID by remember { mutableStateOf(0) }
    var localError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            preparing = true; localError = null
            try {
                // A null stream from the content resolver is reported as a 422 ApiFailure with its
                // own message.
                val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBounded(8_388_608) } ?: throw ApiFailure(422, "No se pudo abrir el comprobante.") }
                // Anything over 8,388,608 bytes (8 MiB) is rejected before any encoding.
                if (bytes.size > 8_388_608) throw ApiFailure(413, "Selecciona una imagen o PDF de hasta 8 MB.")
                // PDF files start with the "%PDF-" signature; anything else is treated as an image
                proof = if (bytes.take(5).toByteArray().contentEquals("%PDF-".toByteArray())) Base64.encodeToString(bytes, Base64.NO_WRAP) to "Comprobante.pdf" else profilePhotoDataURI(bytes).substringAfter(',') to "Comprobante.jpg"
            } catch (e: Exception) { localError = (e as? ApiFailure)?.message ?: "Selecciona una imagen o PDF de hasta 8 MB." } finally { preparing = false }
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only a positive id from a completed create call shows this success view instead of the
        // form.
        if (paymentID > 0) item {
            Text("Pago #$paymentID registrado", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.titleLarge)
            Text("Quedo sin asignar a un POS.")
            Button(onClick = model::back, modifier = Modifier.fillMaxWidth(), content = ManualPaymentScreenSingletons.doneButtonContent)
        } else {
            // The change handler does nothing, so the medium shown always stays the one passed in
            // the page fields.
            item { Select("Medio", kind, listOf("bancolombia" to "Cuenta Bancolombia", "datafono" to "Bold Datafono")) {} }
            item { Select("Sede", branch, model.branches.map { str(it, "id") to str(it, "name") }) { branch = it } }
            item { OutlinedTextField(reference, { reference = it.take(255) }, Modifier.fillMaxWidth(), singleLine = true, label = ManualPaymentScreenSingletons.referenceLabel) }
            // Non-digits are dropped and input is capped at 12 digits, so pasting "1.500.000"
            // gives "1500000" and the value always fits a Long.
            item { OutlinedTextField(amount, { amount = it.filter(Char::isDigit).take(12) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Monto (COP)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)) }
            item { DateField("Fecha", date) { date = it }; TimeField("Hora", time) { time = it } }
            item {
                // The accepted MIME types cover JPEG, PNG, GIF and PDF; the button is locked while
                // a file is being prepared or the model is busy.
                OutlinedButton({ picker.launch(arrayOf("image/jpeg", "image/png", "image/gif", "application/pdf")) }, enabled = !model.busy && !preparing, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.AttachFile, null); Text(proof?.second ?: "Adjuntar comprobante", Modifier.padding(start = 8.dp))
                }
                if (preparing) LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("Imagen o PDF, maximo 8 MB.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            localError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // Enabled only with a branch, a non-blank reference, an amount above zero and a
            // prepared proof, which is what lets the submit step use proof!! and toLong.
            item { Button({ confirm = true }, enabled = !model.busy && !preparing && branch.isNotBlank() && reference.isNotBlank() && (amount.toLongOrNull() ?: 0) > 0 && proof != null, modifier = Modifier.fillMaxWidth()) { Text("Registrar") } }
        }
    }
    // The medium label comes from paymentName with 99 for bancolombia and 8 for any other kind.
    if (confirm) Confirm("Registrar este pago", "${paymentName(if (kind == "bancolombia") 99 else 8)}\nCOP $amount\nReferencia: $reference\nQuedara sin asignar a un POS.", { confirm = false }) {
        model.runTask {
            // Date and time are joined with seconds set to zero; the reference is trimmed here,
            // although the non-blank check ran on the untrimmed text.
            val result = model.api.mutate("app_payment_create", obj("kind" to kind, "branchID" to branch.toInt(), "reference" to reference.trim(), "amount" to amount.toLong(), "date" to "$date $time:00", "data" to proof!!.first, "confirmed" to true))
            // If the response has no paymentID this stays 0 and the form remains on screen.
            paymentID = result.optInt("paymentID")
        }
    }
}
