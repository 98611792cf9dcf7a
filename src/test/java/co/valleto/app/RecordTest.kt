/*
 * Drives the app's record screens end to end. Each test seeds the server through standIn.start,
 * optionally changing its seed JSON, then writes a saved session, launches MainActivity and opens
 * the one customer chat. From the chat, panel opens the customer panel on the POS, Reservas or
 * Bonos tab, and open taps a row whose text joins the record number and its status. back returns
 * to the chat before the next record is opened. Actions that change a record go through a preview
 * dialog that confirm accepts. Every result is checked by polling for texts, so a missing server
 * answer ends in a timeout rather than a false pass.
 */
package co.valleto.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Record detail, payments and the gift card in chat, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RecordTest : AppTest() {
    /** Carla writes naming her gift, so the chat shows its card. */
    private val giftMessage: (JSONObject) -> Unit = { seed ->
        seed.getJSONObject("chatMessages").getJSONArray("1:573001112233").put(JSONObject("""{"id": 120, "identity": "m120", "kind": "text",
            "body": "Quiero usar mi bono", "giftNumber": "BONO-7788", "date": "2026-12-15 09:12", "channel": "whatsapp"}"""))
    }

    /**
     * Returns the launch scenario, because let swaps the server for the result of launch. The
     * session must be saved before launch so the app opens signed in, and the channel list is
     * entered before the conversation.
     */
    private fun signedIn(change: (JSONObject) -> Unit = {}) = standIn.start(change).also { savedSession() }.let { launch() }.also {
        waitFor("WhatsApp"); compose.onNode(hasText("WhatsApp")).performClick()
        waitFor("Carla Gomez"); compose.onNode(hasText("Carla Gomez")).performClick()
    }

    /**
     * Polls for up to 20 seconds. performScrollToNode throws while the scrollable list or a
     * matching row is absent, and runCatching turns each failure into another try, so rows that
     * are still loading are awaited.
     */
    private fun show(text: String) =
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /** Taps as an accessibility service does, since the rows move while the record's parts load. */
    private fun tap(text: String) { show(text); compose.onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick) }

    /**
     * Waits until no node at all carries the text. This shows a screen has been left even when the
     * next screen shares a title with it.
     */
    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun back() = compose.onNodeWithContentDescription("Volver").performClick()

    /**
     * Matches the text and the click action together, so a dialog title or other label with the
     * same text is never the node clicked.
     */
    private fun confirm() { waitFor("Confirmar"); compose.onNode(hasText("Confirmar") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick) }

    /** Opens the chat's customer panel on one tab of records. */
    private fun panel(tab: String) { waitFor("Mensaje"); compose.onNodeWithContentDescription("Panel del cliente").performClick(); tap(tab) }

    /**
     * The row text must match the record's current status, so opening a row also checks that
     * status, as with the refunded and cancelled rows below.
     */
    private fun open(tab: String, row: String) { panel(tab); tap(row) }

    @Test
    fun aPosAReservationAndAGiftOpenFromThePanelWithTheirLinesPaymentsAndStatus() {
        signedIn()
        open("POS", "POS-1005 - Pendiente de pago")
        waitFor("Pendiente de pago")
        show("1 x Masaje con piedras calientes")
        show("Eliminado")
        show("Bancolombia 2026-12-01")
        // Back leaves the record for the chat, where panel waits for the message field before it
        // opens the panel again.
        back()
        open("Reservas", "RES-2001 - Agendada")
        waitFor("Agendada")
        show("Cancelar reserva")
        back()
        open("Bonos", "BONO-7788 - Activo")
        waitFor("Activo")
        show("Ver PNG")
        show("Eliminar bono")
    }

    @Test
    fun aGiftsPdfAndPngAreViewedAndSentToTheChatAsIsAPosPdf() {
        // The launch scenario is kept for viewed, which is given the file name each view is
        // expected to open.
        val scenario = signedIn(giftMessage)
        // The options link on the gift card in the chat leads to the gift's record, where the PDF
        // and PNG are viewed.
        tap("Opciones de cambio, uso y cancelación")
        tap("Ver PDF")
        viewed(scenario, "gifts-3001.pdf")
        tap("Ver PNG")
        viewed(scenario, "bono-3001.png")
        back()
        open("Bonos", "BONO-7788 - Activo")
        tap("Ver PNG")
        viewed(scenario, "bono-3001.png")
        tap("Enviar PNG")
        // Sending asks for confirmation first; the chat then lists the file under the gift number.
        confirm()
        waitFor("Documento enviado al chat.")
        show("BONO-7788.png")
        open("POS", "POS-1005 - Pendiente de pago")
        tap("Ver PDF")
        viewed(scenario, "pos-1005.pdf")
        tap("Enviar PDF")
        confirm()
        waitFor("Documento enviado al chat.")
        show("POS-1005.pdf")
    }

    @Test
    fun aPosIsDeletedOrRefundedAfterItsPreview() {
        signedIn()
        open("POS", "POS-1006 - Pagado")
        tap("Eliminar POS")
        // The preview states the total and paid amounts before anything is deleted.
        show("POS-1006: total 70000, pagado 70000")
        confirm()
        waitFor("POS-1006 eliminado.")
        panel("POS")
        // POS-1004 is awaited first so the list is known to be loaded; otherwise the absence check
        // could pass on an empty list.
        show("POS-1004 - Pagado")
        compose.onNodeWithText("POS-1006 - Pagado").assertDoesNotExist()
        tap("POS-1004 - Pagado")
        tap("Devolucion")
        confirm()
        waitFor("Devolucion de POS-1004 registrada.")
        // The row now reads Devuelto, and open times out if the refund left the status unchanged.
        open("POS", "POS-1004 - Devuelto")
    }

    @Test
    fun aReservationIsCancelledAfterItsPreviewWithAReason() {
        signedIn()
        open("Reservas", "RES-2001 - Agendada")
        tap("Cancelar reserva")
        show("RES-2001: Masaje con piedras calientes, 2026-12-19 16:00")
        show("Motivo")
        // The label node and the field share the text Motivo, so the node with a set-text action
        // is the one that receives the reason.
        compose.onNode(hasText("Motivo") and hasSetTextAction()).performTextInput("Viaje")
        // Once the dialog is open, two nodes read Cancelar reserva. The last one in tree order is
        // clicked, not the record's own button.
        compose.onAllNodes(hasText("Cancelar reserva")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        confirm()
        waitFor("Reserva RES-2001 cancelada.")
        open("Reservas", "RES-2001 - Cancelada")
    }

    @Test
    fun theBalanceIsRequestedWithANumericAmountOnly() {
        signedIn()
        open("POS", "POS-1005 - Pendiente de pago")
        tap("Pagar saldo")
        // The amount dialog opens with the balance 150000 filled in.
        waitFor("150000")
        // The amount field is found as the only editable node inside a dialog.
        val amount = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        val send = compose.onNode(hasText("Listo") and hasClickAction())
        amount.performTextClearance()
        // Worked cases: an empty field and the words cien mil both keep Listo disabled, while the
        // digits 100000 enable it.
        send.assertIsNotEnabled()
        amount.performTextInput("cien mil")
        send.assertIsNotEnabled()
        amount.performTextClearance()
        amount.performTextInput("100000")
        send.assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Solicitud de pago enviada.")
        // The request reaches the chat as one message carrying the POS number, the amount and its
        // payment link.
        show("Solicitud de pago de POS-1005 por 100000: https://www.nimbo.example/pagar/1005?valor=100000")
    }

    @Test
    fun receivedPaymentsAreListedPagedAndOneIsApplied() {
        signedIn()
        open("POS", "POS-1005 - Pendiente de pago")
        show("Bancolombia 2026-12-01")
        tap("Agregar pago recibido")
        tap("Consultar pagos recibidos")
        // Waits in place: scrolling the list away would close the open payments.
        waitFor("Transferencia Bancolombia 1184")
        waitFor("Transferencia Bancolombia 0937")
        // The first page holds payments 1184 and 0937 but not 4512, which appears only after more
        // payments are loaded.
        compose.onNodeWithText("Transferencia Bancolombia 4512").assertDoesNotExist()
        tap("Cargar mas pagos")
        waitFor("Transferencia Bancolombia 4512")
        tap("Transferencia Bancolombia 7730")
        confirm()
        waitFor("Pago aplicado.")
        open("POS", "POS-1005 - Pendiente de pago")
        // The applied payment shows as another payment entry in the POS detail.
        show("Bancolombia 2026-12-14")
    }

    @Test
    fun aGiftRecordOpensItsEditAndServiceChangeAndIsDeleted() {
        signedIn()
        open("Bonos", "BONO-7788 - Activo")
        tap("Editar bono")
        // Waiting for Ver PNG to vanish proves the record was left. Editar bono is also the text
        // of the record's own button, so waitFor alone would already pass on the record.
        gone("Ver PNG")
        waitFor("Editar bono")
        back()
        tap("Cambiar servicio")
        gone("Ver PNG")
        waitFor("Cambiar servicio")
        back()
        tap("Eliminar bono")
        confirm()
        waitFor("Bono BONO-7788 eliminado.")
        // After deletion the gift stays listed, with the status Eliminado.
        open("Bonos", "BONO-7788 - Eliminado")
    }

    @Test
    fun aMessageNamingAGiftShowsItsCardWhoseActionsOpenBookingServiceChangeAndTheRecord() {
        signedIn(giftMessage)
        // The card shows the gift number named in the message's giftNumber field, together with
        // the gift's recipient.
        show("Bono BONO-7788")
        show("Para: Laura Rios")
        tap("Reservar sesiones")
        waitFor("Agendar bono")
        back()
        tap("Cambiar servicios")
        waitFor("Cambiar servicio")
        back()
        tap("Opciones de cambio, uso y cancelación")
        // The options link opens the gift record, which is recognised here by its PNG action.
        waitFor("Bono")
        show("Ver PNG")
    }
}

