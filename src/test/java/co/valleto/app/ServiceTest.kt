/*
 * Drives service changes on POS, gift and reservation records, the customer's invoice profile, and
 * invoice reissue. signedIn returns the server so a test can edit its state mid-run. panel opens
 * the customer panel and optionally a tab and a row, and prepare fills in the service change
 * screen up to a prepared change. Taps use the semantics click action and every check polls, so
 * records whose parts load late are awaited. Invoice outcomes are read from the messages the app
 * shows.
 */
package co.valleto.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Service change, invoice profile and invoice reissue, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest : AppTest() {
    /**
     * Every step uses also, so the StandInServer itself is returned rather than the launch
     * scenario.
     */
    private fun signedIn(change: (JSONObject) -> Unit = {}) = standIn.start(change).also { savedSession() }.also { launch() }.also {
        waitFor("WhatsApp"); compose.onNode(hasText("WhatsApp")).performClick()
        waitFor("Carla Gomez"); compose.onNode(hasText("Carla Gomez")).performClick()
    }

    /**
     * Takes a matcher so checks can combine texts or match substrings. A missing list or row only
     * triggers another try.
     */
    private fun show(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess }

    /** Taps as an accessibility service does, since the rows move while their parts load. */
    private fun tap(text: String) { show(hasText(text)); compose.onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick) }

    /** Picks an option of an open dropdown, which stands outside the list. */
    private fun pick(text: String) { waitFor(text); compose.onNode(hasText(text)).performClick() }

    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * A label and its field share text; requiring a set-text action picks the editable field.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun back() = compose.onNodeWithContentDescription("Volver").performClick()

    /** Opens the chat's customer panel, once its customer has loaded, and with a row one record of its tab. */
    private fun panel(tab: String? = null, row: String? = null) {
        // Mensaje shows the chat has loaded, and the email then shows the panel's customer has
        // loaded. When both a tab and a row are given, the row is tapped after the tab.
        waitFor("Mensaje"); compose.onNodeWithContentDescription("Panel del cliente").performClick()
        waitFor("carla.gomez@correo.co")
        tab?.let(::tap); row?.let(::tap)
    }

    /** On the service change screen: the service that leaves, the one searched that comes in (with [more] units more), then prepare. */
    private fun prepare(source: String, query: String, service: String, more: Int = 0) {
        // Each repeat clicks Agregar unidad once, so more = 1 brings the incoming service to 2
        // units, as the later check for Entra: 2 x shows. Cambio preparado is matched by substring
        // because the message continues past it.
        tap(source)
        show(hasText("Buscar servicio o articulo"))
        field("Buscar servicio o articulo").performTextInput(query)
        tap(service)
        repeat(more) { show(hasContentDescription("Agregar unidad")); compose.onNode(hasContentDescription("Agregar unidad")).performClick() }
        tap("Preparar cambio y cobrar diferencia")
        waitFor("Cambio preparado", substring = true)
    }

    @Test
    fun aPosServiceChangeIsPreparedAppliedWithItsInvoiceRetriedFromTheRecordAndItsLinesOrCancelled() {
        // The first customer's document number is emptied in the seed, so the invoice for the
        // change is rejected.
        val server = signedIn { it.getJSONArray("customers").getJSONObject(0).put("documentNumber", "") }
        panel("POS", "POS-1005 - Pendiente de pago")
        tap("Cambiar servicio")
        waitFor("Servicio que se va a cambiar")
        prepare("Masaje con piedras calientes", "circuito", "Circuito spa", more = 1)
        show(hasText("Entra: 2 x Circuito spa", substring = true))
        show(hasText("90.000", substring = true))
        tap("Aplicar cambio")
        waitFor("Cambio aplicado; la factura fue rechazada: falta el numero de documento del cliente.")
        back()
        show(hasText("Cambio de servicio solicitado"))
        // The record lists the change request with no Aceptar action for it.
        compose.onNodeWithText("Aceptar").assertDoesNotExist()
        tap("Reintentar factura")
        waitFor("La factura fue rechazada: falta el numero de documento del cliente.")
        // The document number is set on the server's state while holding the server's monitor, so
        // the second retry can be invoiced.
        synchronized(server) { server.state.getJSONArray("customers").getJSONObject(0).put("documentNumber", "52123456") }
        tap("Reintentar factura")
        // Once the invoice goes through, the request entry leaves the record and the record shows
        // the new lines.
        gone("Cambio de servicio solicitado")
        show(hasText("2 x Circuito spa"))
        tap("Cambiar servicio")
        // The change screen now starts from the changed line: two units of Circuito spa.
        show(hasText("Circuito spa") and hasText("2 x ", substring = true))
        gone("Masaje con piedras calientes")
        prepare("Circuito spa", "depil", "Depilacion cera")
        // Cancelling returns the screen to its unprepared state.
        tap("Cancelar cambio")
        waitFor("Cambio cancelado.")
        show(hasText("Preparar cambio y cobrar diferencia"))
    }

    @Test
    fun aGiftAndAReservationChangeTheirServicesAndTheCustomerDeclinesOrAcceptsAPosChange() {
        signedIn()
        panel("Bonos", "BONO-7788 - Activo")
        tap("Cambiar servicio")
        // The gift already has a reservation, and the change screen reports it.
        show(hasText("Ya tiene una reserva"))
        prepare("Circuito spa", "limpieza", "Limpieza facial")
        tap("Aplicar cambio")
        waitFor("Cambio aplicado con la factura FV-5001.")
        show(hasText("Limpieza facial") and hasText("120.000", substring = true))
        back(); back()
        panel("Reservas", "RES-2001 - Agendada")
        tap("Cambiar servicio")
        prepare("Masaje con piedras calientes", "descontr", "Masaje descontracturante")
        tap("Aplicar cambio")
        waitFor("Cambio aplicado con la factura FV-5002.")
        back(); back()
        panel("POS", "POS-1006 - Pagado")
        tap("Cambiar servicio")
        prepare("Depilacion cera", "manicure", "Manicure y pedicure")
        back()
        // For a paid POS the change waits on the customer. Declining removes the request and
        // leaves the old service in place.
        tap("No aceptar")
        gone("Cambio de servicio solicitado")
        tap("Cambiar servicio")
        prepare("Depilacion cera", "manicure", "Manicure y pedicure")
        back()
        show(hasText("Entra: 1 x Manicure y pedicure", substring = true))
        // Accepting the repeated request replaces Depilacion cera with Manicure y pedicure on the
        // record.
        tap("Aceptar")
        gone("Cambio de servicio solicitado")
        tap("Cambiar servicio")
        show(hasText("Manicure y pedicure"))
        gone("Depilacion cera")
    }

    @Test
    fun theInvoiceProfileLoadsSavesDataOfItsOwnAndGoesBackToTheMainClient() {
        signedIn()
        panel()
        tap("Facturacion electronica")
        // The profile loads the client's document number and surname.
        waitFor("52123456")
        waitFor("Gomez")
        tap("Tipo: Persona natural")
        // Switching to Persona juridica brings in the Razon social and verification digit fields.
        pick("Persona juridica")
        field("Razon social").performTextInput("Carla Gomez SAS")
        field("Numero de documento").performTextReplacement("900123456")
        tap("Guardar configuracion")
        // Saving without the verification digit is refused.
        waitFor("Completa los datos de facturacion.")
        field("Digito de verificacion").performTextInput("7")
        tap("Guardar configuracion")
        waitFor("Configuracion guardada.")
        back()
        panel()
        tap("Facturacion electronica")
        waitFor("Carla Gomez SAS")
        // Going back to the main client restores its document number and hides the revert action.
        tap("Volver a usar el cliente principal")
        waitFor("52123456")
        gone("Volver a usar el cliente principal")
    }

    @Test
    fun anInvoiceIsReissuedWithAReasonAndJoinsTheHistory() {
        signedIn()
        panel("POS", "POS-1004 - Pagado")
        tap("Reexpedir factura electronica")
        waitFor("FV-1004")
        // The reissue button stays disabled until a reason is typed.
        compose.onNode(hasText("Generar nota credito y reexpedir")).assertIsNotEnabled()
        field("Motivo de la correccion").performTextInput("Cambio de razon social")
        tap("Generar nota credito y reexpedir")
        waitFor("Factura reexpedida: FV-5002.")
        // The history lists the credit note next to the new invoice, along with the reason.
        show(hasText("NC-5001 / FV-5002"))
        show(hasText("Cambio de razon social", substring = true))
        waitFor("FV-5002")
    }
}
