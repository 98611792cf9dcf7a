package co.valleto.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import co.valleto.app.ComposableSingletonsProviderPortal as Labels

/**
 * A closed period to review and sign (Page "provider_period", its row as data): the included
 * services, the payment, and the signature pad that saves the drawn signature for the period's
 * consent version (provider_signature_save).
 */
@Composable
fun ProviderSignatureScreen(model: AppModel, page: Page) {
    val row = page.data
    val strokes = remember { mutableStateOf(listOf<List<Offset>>()) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val response = remember { mutableStateOf<JSONObject?>(null) }
    var signing by remember { mutableStateOf(false) }
    val services = row.arr("services")
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = Labels.includedServicesTitle)
        if (services.isEmpty()) item(content = Labels.noServicesEmpty)
        services.forEach { service -> item { KeyValue("${service.str("date")} ${service.str("service")}", money(service.optDouble("amount"))) } }
        item(content = Labels.paymentInfoTitle)
        item {
            KeyValue("Periodo", "${row.str("periodStart")} al ${row.str("periodEnd")}")
            KeyValue("Servicios", row.optInt("serviceCount").toString())
            KeyValue("Total", money(row.optDouble("totalAmount")))
        }
        when {
            response.value != null -> item { StatusText("Documento firmado") }
            !signing -> item { Button({ signing = true }, enabled = row.optBoolean("canSign"), content = Labels.signDocumentButtonContent) }
            else -> {
                item {
                    Canvas(
                        Modifier.fillMaxWidth().height(180.dp).border(1.dp, MaterialTheme.colorScheme.outline)
                            .semantics { contentDescription = "Firma" }
                            .onSizeChanged { canvasSize.value = it }
                            .pointerInput(Unit) {
                                detectDragGestures(
                                    onDragStart = { strokes.value = strokes.value + listOf(listOf(it)) },
                                    onDrag = { change, _ -> strokes.value = strokes.value.dropLast(1) + listOf(strokes.value.last() + change.position) },
                                )
                            }
                    ) {
                        strokes.value.filter { it.isNotEmpty() }.forEach { stroke ->
                            val path = Path().apply { moveTo(stroke[0].x, stroke[0].y); stroke.drop(1).forEach { lineTo(it.x, it.y) } }
                            drawPath(path, Color.Black, style = Stroke(width = 4f))
                        }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ strokes.value = emptyList() }, content = Labels.clearSignatureButtonContent)
                        TextButton({ signing = false; strokes.value = emptyList() }, content = Labels.cancelButtonContent)
                    }
                }
                item {
                    Button(
                        { model.runTask { saveProviderSignature(model, row, strokes, canvasSize, response) } },
                        enabled = !model.busy && strokes.value.isNotEmpty(), content = Labels.saveSignatureButtonContent
                    )
                }
            }
        }
    }
}
