package co.valleto.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Service change, invoice profile and invoice reissue ([F]), driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest : AppTest() {
    private fun signedIn(change: (JSONObject) -> Unit = {}) = standIn.start(change).also { savedSession() }.let { it to launch() }

    private fun show(text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess }

    private fun tap(text: String) { show(text); compose.onAllNodes(hasText(text)).onFirst().performClick() }

    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Picks an option of an open dropdown, which stands outside the list. */
    private fun pick(text: String) { waitFor(text); compose.onNode(hasText(text)).performClick() }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun back() = compose.onNodeWithContentDescription("Volver").performClick()

    /** Opens Carla's chat and its customer panel. */
    private fun panel() {
        waitFor("WhatsApp"); compose.onNode(hasText("WhatsApp")).performClick()
        waitFor("Carla Gomez"); compose.onNode(hasText("Carla Gomez")).performClick()
        waitFor("Mensaje"); compose.onNodeWithContentDescription("Panel del cliente").performClick()
    }

    @Test
    fun theInvoiceProfileLoadsSavesDataOfItsOwnAndGoesBackToTheMainClient() {
        signedIn()
        panel()
        tap("Facturacion electronica")
        waitFor("52123456")
        waitFor("Gomez")
        tap("Tipo: Persona natural")
        pick("Persona juridica")
        field("Razon social").performTextInput("Carla Gomez SAS")
        field("Numero de documento").performTextReplacement("900123456")
        tap("Guardar configuracion")
        waitFor("Completa los datos de facturacion.")
        field("Digito de verificacion").performTextInput("7")
        tap("Guardar configuracion")
        waitFor("Configuracion guardada.")
        back()
        panel()
        tap("Facturacion electronica")
        waitFor("Carla Gomez SAS")
        tap("Volver a usar el cliente principal")
        waitFor("52123456")
        gone("Volver a usar el cliente principal")
    }
}
