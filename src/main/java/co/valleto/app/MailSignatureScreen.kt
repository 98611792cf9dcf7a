package co.valleto.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import co.valleto.app.ComposableSingletonsMailScreens as Labels

/**
 * Page "mail_signature" (fields accountID, signature): a drawing and the signature text, saved
 * with mail_signature_save; the drawing goes as a PNG data URI (signaturePng), none when blank.
 */
@Composable
fun MailSignatureScreen(model: AppModel, page: Page) {
    val strokes = remember { mutableStateOf(listOf<List<Offset>>()) }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    var text by remember(page) { mutableStateOf(str(page.fields, "signature")) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Canvas(
            Modifier.fillMaxWidth().height(180.dp).border(1.dp, MaterialTheme.colorScheme.outline).testTag("mail.signature.drawing")
                .onSizeChanged { canvasSize.value = it }
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { strokes.value = strokes.value + listOf(listOf(it)) },
                        onDrag = { change, _ -> strokes.value = strokes.value.dropLast(1) + listOf(strokes.value.last() + change.position) }
                    )
                }
        ) {
            strokes.value.forEach { stroke -> stroke.zipWithNext { from, until -> drawLine(Color.Black, from, until, strokeWidth = 4f) } }
        }
        OutlinedButton({ strokes.value = emptyList() }, enabled = strokes.value.isNotEmpty(), content = Labels.clearDrawingButtonContent)
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = Labels.signatureTextLabel, minLines = 3)
        Button({
            model.runTask {
                val image = if (strokes.value.isEmpty()) "" else signaturePng(strokes.value, canvasSize.value)
                model.api.mutate("mail_signature_save", obj("accountID" to page.fields.optInt("accountID"), "text" to text.trim(), "image" to image))
                // The folders page shares these fields, so opening the signature again shows this text.
                page.fields.put("signature", text.trim())
                model.back()
                model.notice = "Firma guardada."
            }
        }, Modifier.fillMaxWidth(), enabled = !model.busy, content = Labels.saveSignatureButtonContent)
    }
}
