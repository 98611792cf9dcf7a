/*
 * Drives selling from the chat's customer panel: quoting and creating a POS, creating and editing
 * gifts, and booking purchased services. chat starts the server, restores the session, launches
 * and opens the conversation; panel then opens the customer panel and optionally taps one of its
 * actions. routeChanges makes the server deliver a message on another channel, so the app holds
 * sends until Usar Instagram is tapped. The tests check that a record is still created when its
 * send is held, and that it can be resent afterwards. All helpers poll with waitUntil, so slow
 * server answers are awaited.
 */
package co.valleto.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import co.valleto.server.StandInServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sale, the gift form and the booking, opened from the chat's customer panel against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SaleTest : AppTest() {
    /**
     * Returns the server, because also keeps it, so tests can push messages into the chat.
     */
    private fun chat(): StandInServer = standIn.start().also {
        savedSession(); launch()
        listOf("WhatsApp", "Carla Gomez").forEach(::tap)
        // The customer's first message is awaited so the conversation has loaded before the panel
        // is opened.
        show("Hola, quiero reservar un masaje")
    }

    private fun panel(action: String? = null) {
        compose.onNodeWithContentDescription("Panel del cliente").performClick()
        // The customer's email is awaited as the sign that the panel's customer has loaded. Nueva
        // reserva then confirms the action list is present.
        waitFor("carla.gomez@correo.co")
        show("Nueva reserva")
        action?.let(::tap)
    }

    /** Scrolls the screen's list to [text], or finds it outside the list (a banner). */
    private fun show(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        // A node counts if the list can scroll to it, or if it exists anywhere on screen, which
        // covers banners and dialogs outside the list. Any failure only makes the poll try again.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring)) }.isSuccess ||
            runCatching { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)
    }

    /**
     * Once show has found the text, the first match is clicked with performClick.
     */
    private fun tap(text: String) { show(text); compose.onAllNodes(hasText(text)).onFirst().performClick() }

    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Replaces the field's whole text, so a second search does not append to the first.
     */
    private fun type(field: String, text: String) { show(field); compose.onNodeWithText(field).performTextReplacement(text) }

    /** The icon buttons of the row that shows [text]: a line's minus and plus, a payment's removal. */
    private fun rowButton(text: String, index: Int) {
        val row = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
        val buttons = compose.onAllNodes(hasClickAction())
        // Worked on a line row: index 0 takes the first clickable node that lies to the right of
        // the row's text and whose centre falls within the row's height, which is the minus. Index
        // 1 takes the next clickable node, the plus. This relies on the buttons following the text
        // in tree order.
        buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom && it.boundsInRoot.left >= row.right } + index].performClick()
    }

    /** The customer now writes by Instagram: sends wait until the route is accepted in the chat. */
    private fun routeChanges(server: StandInServer) {
        // The message arrives in the same chat key but on the instagram channel and from another
        // number, which is what raises the route prompt.
        server.receive("1:573001112233", JSONObject().put("text", "Te escribo por Instagram").put("channel", "instagram").put("number", "carla.ig"))
        // Allows 25 seconds, longer than the other waits, for the prompt to appear.
        compose.waitUntil(25_000) { compose.onAllNodes(hasText("Usar Instagram")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun back() = compose.onNodeWithContentDescription("Volver").performClick()

    private fun quote(item: String) {
        tap("Nueva venta / cotizacion")
        // Searches with the item's first word lowercased; for example, Limpieza facial becomes
        // limpieza.
        type("Buscar servicio o articulo", item.substringBefore(' ').lowercase())
        tap(item)
        tap("Calcular venta")
        // Saldo shows that the calculated sale is on screen.
        show("Saldo")
    }

    @Test
    fun aSaleQuotesItsLinesAndPaymentsCreatesThePosResendsItAfterAFailedSendAndSendsTheQuoteAndThePaymentLink() {
        val server = chat()
        routeChanges(server)
        panel("Nueva venta / cotizacion")
        type("Buscar servicio o articulo", "masaje")
        tap("Masaje relajante 60 min")
        type("Buscar servicio o articulo", "manicure")
        tap("Manicure y pedicure")
        compose.onNodeWithText("Buscar servicio o articulo").performTextClearance()
        // Clearing the search must empty the results, so a service that only the earlier search
        // found disappears.
        gone("Masaje con piedras calientes")
        // The plus of the massage line brings it to two units, checked as x2 after calculating.
        // The minus of the manicure line removes that line.
        rowButton("Masaje relajante 60 min", 1)
        rowButton("Manicure y pedicure", 0)
        gone("Manicure y pedicure")
        tap("Agregar pago recibido")
        tap("Consultar pagos recibidos")
        // Two received payments are picked, and the second is removed again with its row's button.
        tap("Transferencia Bancolombia 7730")
        tap("Transferencia Bancolombia 1184")
        tap("Agregar pago recibido")
        show("Transferencia Bancolombia 1184 " + money(50000.0))
        rowButton("Transferencia Bancolombia 1184 " + money(50000.0), 0)
        gone("Transferencia Bancolombia 1184 " + money(50000.0))
        tap("Calcular venta")
        show("Masaje relajante 60 min x2")
        show(money(210000.0))
        tap("Crear POS y enviar al chat")
        // The held send shows the route notice, yet the POS is still reported as created.
        waitFor("Antes de enviar, toca Usar Instagram", substring = true)
        show("POS-3003 creado.")
        back()
        tap("Usar Instagram")
        panel("Nueva venta / cotizacion")
        // After the route is accepted, reopening the sale offers to send its copy, which now
        // reaches the chat as a PDF and a text message.
        tap("Enviar copia al chat")
        waitFor("Documento enviado al chat.")
        show("POS-3003.pdf")
        show("Te enviamos POS-3003: Masaje relajante 60 min.")
        panel()
        show("POS-3003 - Pendiente de pago")
        quote("Limpieza facial")
        tap("Enviar cotizacion PDF")
        waitFor("Enviado al chat.")
        show("Cotizacion Q-2 por $120.000")
        panel()
        quote("Manicure y pedicure")
        tap("Solicitar pago en linea")
        // The payment request message is matched by substring, since it continues past this text.
        show("Paga $90.000 en linea: https://pagos.valleto.example/l/Q-3-1", substring = true)
    }

    @Test
    fun aGiftOfASaleKeepsItsDraftIsCreatedResentAfterAFailedSendAndAnotherIsEdited() {
        val server = chat()
        routeChanges(server)
        panel("POS-1006 - Pagado")
        tap("Crear bono")
        type("De", "Ana")
        type("Para", "Lucia")
        type("Dedicatoria", "Feliz cumpleanos")
        // Leaving for the chat keeps the gift form's draft, so reopening the form shows the
        // recipient typed before.
        tap("Consultar el chat (conservar borrador)")
        panel("POS-1006 - Pagado")
        tap("Crear bono")
        show("Lucia")
        tap("Crear bono y enviar al chat")
        waitFor("Antes de enviar, toca Usar Instagram", substring = true)
        show("BONO-3003 creado.")
        // Two backs are needed: one leaves the gift form and the other leaves the POS record.
        back()
        back()
        tap("Usar Instagram")
        panel("POS-1006 - Pagado")
        tap("Crear bono")
        tap("Enviar copia al chat")
        waitFor("Documento enviado al chat.")
        show("BONO-3003.png")
        panel("Bonos")
        show("BONO-3003 - Activo")
        tap("BONO-7788 - Activo")
        tap("Editar bono")
        type("Para", "Marta")
        tap("Guardar bono")
        waitFor("Bono actualizado.")
        panel("Bonos")
        // The panel's gift list then shows the edited recipient.
        show("Bono para Marta")
    }

    @Test
    fun aBookingFindsThePurchasedServiceReschedulesABookingAndCreatesAnother() {
        chat()
        panel("Nueva reserva")
        type("Buscar servicio comprado", "piedras")
        // Searching by a service word hides POS 1002, whose lines do not match, and leaves a paid
        // match.
        gone("POS 1002")
        show("Pagada")
        tap("Reagendar")
        tap("Consultar horarios")
        tap("Elegir")
        tap("Crear reserva")
        // The first slot offered for today is 09:00, and the rescheduled booking takes it.
        waitFor("Reserva reagendada para ${today()} 09:00.")
        panel("Nueva reserva")
        tap("POS 1005")
        tap("Consultar horarios")
        // 09:00 is no longer offered, and 11:00 is the first slot chosen.
        show("${today()} 11:00")
        gone("${today()} 09:00")
        tap("Elegir")
        type("Notas para el cliente", "Llega 10 minutos antes")
        tap("Crear reserva")
        waitFor("Reserva creada para ${today()} 11:00.")
        panel("Reservas")
        show("RES-3003 - Agendada")
    }
}
