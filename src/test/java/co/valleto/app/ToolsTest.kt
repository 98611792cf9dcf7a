/*
 * Tests of a chat's tools sign in from a saved session, open a chat from its tab and drive the
 * tool pages by their texts, each step waiting up to 20 seconds. show accepts a node already
 * composed or one reached by scrolling the first lazy list. tap waits for an enabled match and
 * clicks the first one, so a button that shows disabled is waited out. The helpers only match
 * texts, so two nodes with the same text resolve to the first enabled one.
 */
package co.valleto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat's quick replies and plans, its gift motifs and the manual payment, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest : AppTest() {
    /**
     * Returns the running server with the activity scenario, for tests that hold the server's lock
     * or reach the activity.
     */
    private fun signedIn(change: (JSONObject) -> Unit = {}) = standIn.start(change).also { savedSession() }.let { it to launch() }

    /**
     * Scrolls the first list that supports scrolling to an index toward the text; any failure,
     * including having no such list, counts as not found.
     */
    private fun scroll(text: String) = runCatching { compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess

    /** Waits for a node with [text], in a popup or scrolled into the page's list once it has it. */
    private fun show(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() || scroll(text) }

    /** Taps the first enabled node with [text] once it shows. */
    private fun tap(text: String) {
        show(text)
        // The text may first show on a disabled node, so this waits for an enabled one before
        // clicking.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and isEnabled()).onFirst().performClick()
    }

    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Matches an editable node by its label text, so plain text with the same words takes no
     * input.
     */
    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    /** Opens Carla's chat and, from its tools row, one of its tools. */
    private fun tool(entry: String) {
        waitFor("WhatsApp"); compose.onNode(hasText("WhatsApp")).performClick()
        tap("Carla Gomez")
        tap(entry)
    }

    @Test
    fun quickRepliesBrowseSearchAndSendAStepBackInTheChat() {
        signedIn()
        tool("Respuestas")
        tap("Saludos")
        waitFor("Bienvenida")
        compose.onNode(hasText("Enviar respuesta de este paso")).assertDoesNotExist()
        tap("Volver al paso anterior")
        tap("Servicios")
        type("Buscar en este paso", "facial")
        // The search narrows the step's entries, so Masajes leaves while Faciales stays.
        gone("Masajes")
        tap("Faciales")
        waitFor("Limpieza facial profunda por $ 95.000.")
        tap("Cancelar")
        tap("Enviar respuesta de este paso")
        tap("Confirmar")
        waitFor("Respuesta enviada.")
        // The sent reply is looked for in the chat, scrolling its list when needed.
        show("Tenemos masajes, faciales y spa de manos y pies.")
    }

    @Test
    fun plansSendOneInALanguageTheWholeCategoryAndContinueAPendingBatch() {
        // Seeds a pending plan batch for the chat 1:573001112233 with 1 of its 2 items sent, so
        // the plan page offers to continue it.
        signedIn { it.getJSONArray("planBatches").put(JSONObject().put("id", "planBatches-9").put("chatID", "1:573001112233").put("status", "pending")
            .put("completed", 1).put("total", 2).put("itemIDs", JSONArray(listOf(11, 12))).put("language", "es")) }
        tool("Planes")
        waitFor("Planes enviados: 1 / 2")
        tap("Continuar envio")
        gone("Continuar envio")
        tap("Idioma: Espanol")
        tap("Ingles")
        tap("Faciales")
        tap("Plan Piel Radiante")
        tap("Confirmar")
        waitFor("Plan enviado.")
        show("Plan: Plan Piel Radiante (Ingles)")
        tap("Planes")
        tap("Spa")
        tap("Enviar todos")
        tap("Confirmar")
        waitFor("Planes enviados.")
        // Each plan of the category must arrive as its own message.
        listOf("Plan: Plan Pareja (Espanol)", "Plan: Plan Relax (Espanol)", "Plan: Plan Detox (Espanol)").forEach(::show)
    }

    @Test
    fun giftMotifsPreviewPauseOnBackCancelTheRestAndSendOneDesign() {
        val (server, scenario) = signedIn()
        tool("Motivos")
        tap("Cumpleanos")
        tap("Ver diseno")
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Globos")).fetchSemanticsNodes().isNotEmpty() }
        tap("Cerrar")
        synchronized(server) {
            tap("Enviar todos (3)")
            tap("Confirmar")
            compose.waitForIdle()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        show("Mensajes procesados: 0 / 3")
        tap("Cancelar mensajes restantes")
        tap("Confirmar")
        show("Envio cancelado")
        tap("Enviar este")
        tap("Confirmar")
        waitFor("Motivos enviados.")
        show("Motivo de bono: Globos")
        // No other motif's message may have gone out.
        compose.onNode(hasText("Motivo de bono: Pastel")).assertDoesNotExist()
    }

    @Test
    fun aPaymentsReportOfAManualMediumRegistersAManualPaymentWithItsProofAndRefusesOneOver8MB() {
        val (_, scenario) = signedIn()
        waitFor("Menu"); compose.onNode(hasText("Menu")).performClick()
        tap("Pagos recibidos")
        // This first report offers no manual registration; the report opened next, of a manual
        // medium, does.
        waitFor("Hasta", substring = true)
        compose.onNodeWithText("Registrar pago manual").assertDoesNotExist()
        compose.onNodeWithContentDescription("Volver").performClick()
        tap("Pagos Bancolombia")
        tap("Registrar pago manual")
        waitFor("Medio: Cuenta Bancolombia")
        type("Referencia", "TRX-881")
        type("Monto (COP)", "250000")
        val resolver = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
        // Proof 1 is the 5-byte PDF signature plus 8,388,604 bytes: 8,388,609 in all, one over 8
        // MB (8,388,608), so it must be refused; proof 2 is small.
        resolver.registerInputStream(Uri.parse("content://comprobantes/1"), ("%PDF-".toByteArray() + ByteArray(8_388_604)).inputStream())
        resolver.registerInputStream(Uri.parse("content://comprobantes/2"), "%PDF-1.4 comprobante".toByteArray().inputStream())
        tap("Adjuntar comprobante")
        pick(scenario, Uri.parse("content://comprobantes/1"))
        waitFor("Selecciona una imagen o PDF de hasta 8 MB.")
        tap("Adjuntar comprobante")
        pick(scenario, Uri.parse("content://comprobantes/2"))
        waitFor("Comprobante.pdf")
        tap("Registrar")
        // The confirmation summary shows the medium and the amount on consecutive lines.
        waitFor("Bancolombia\nCOP 250000", substring = true)
        tap("Confirmar")
        waitFor("registrado", substring = true)
        tap("Listo")
        waitFor("Ref. TRX-881 · sin asignar")
        waitFor("$ 250.000")
    }
}
