/*
 * Exercises the customer panel that a chat opens, and the chat's business tools. Each test seeds
 * and starts the server, stores a session and launches MainActivity. Most targets sit inside the
 * page's one scrollable list, so show scrolls it until the text is composed, retrying for 20 s.
 * tap builds on show, while press clicks the last clickable match outside the list, such as a
 * dialog button drawn after a list entry with the same text. chat and panel chain these helpers to
 * reach a chat and then its panel.
 */
package co.valleto.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The customer panel and the chat's business tools, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CustomerTest : AppTest() {
    /**
     * The same start, saved session and launch sequence as the other suites, returning (server,
     * scenario).
     */
    private fun signedIn(change: (JSONObject) -> Unit = {}) = standIn.start(change).also { savedSession() }.let { it to launch() }

    /**
     * onNode throws unless exactly one node offers scroll-to-index, and performScrollToNode throws
     * while the text is not in the list yet. runCatching turns both into a retry until the 20 s
     * run out.
     */
    private fun show(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring)) }.isSuccess }

    private fun tap(text: String, substring: Boolean = false) { show(text, substring); compose.onAllNodes(hasText(text, substring)).onFirst().performClick() }

    /** A tap on a tools row entry, a top bar title or a dialog's button, outside the page's list. */
    private fun press(text: String) { waitFor(text); compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick() }

    private fun type(field: String, text: String) { show(field); compose.onNode(hasText(field) and hasSetTextAction()).performTextInput(text) }

    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Counts matches at once, with no waiting, so callers use it only after a wait has settled the
     * screen.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Archived chats appear only after the Archivados filter, so it is pressed before the chat's
     * name.
     */
    private fun chat(chat: String, archived: Boolean = false) {
        press("WhatsApp")
        if (archived) press("Archivados")
        press(chat)
    }

    private fun panel(chat: String) { chat(chat); compose.onNodeWithContentDescription("Panel del cliente").performClick() }

    /** Reloads the panel (it opens on POS again) and shows the reservations. */
    private fun reservations() { compose.onNodeWithContentDescription("Actualizar cliente").performClick(); tap("Reservas") }

    @Test
    fun theChatOpensTheCustomerPanelWithItsTabsCountsAndPagedRecords() {
        signedIn()
        panel("Carla Gomez")
        waitFor("carla.gomez@correo.co")
        show("Bonos")
        // A tab's label and its count share one node. Exactly one node must hold both, for example
        // POS together with 6.
        listOf("POS" to "6", "Reservas" to "2", "Bonos" to "2").forEach { (tab, n) -> compose.waitUntil(20_000) { compose.onAllNodes(hasText(tab) and hasText(n)).fetchSemanticsNodes().size == 1 } }
        show("POS-1006 - Pagado")
        show("POS-1002 - Pagado")
        // The first page shows the newest five of the six POS records, POS-1006 down to POS-1002.
        // The oldest, POS-1001, appears only after Cargar anteriores.
        gone("POS-1001 - Pagado")
        tap("Cargar anteriores")
        show("POS-1001 - Pagado")
        // The load control goes away once nothing older is left.
        gone("Cargar anteriores")
        tap("Bonos")
        show("BONO-7788 - Activo")
        show("BONO-5521 - Redimido")
        compose.onNodeWithContentDescription("Cerrar panel").performClick()
        waitFor("Mensaje")
    }

    @Test
    fun aTabWhoseRecordsFailToLoadShowsNoneOfTheLastTabsRecords() {
        val (server, _) = signedIn()
        panel("Carla Gomez")
        show("POS-1006 - Pagado")
        // Stopping the server makes the Reservas load fail. The panel must then drop the POS rows
        // instead of keeping them under the new tab, and show no Entregar action.
        server.stop()
        tap("Reservas")
        gone("POS-1006 - Pagado")
        assertEquals(0, count("Entregar"))
    }

    @Test
    fun thePanelDeliversOneOpenReservationAndCancelsAnother() {
        // Copies the seventh seeded record through its JSON string, so the copy is independent,
        // then gives it a new id and externalId. This makes a second open reservation.
        signedIn { seed -> seed.getJSONArray("records").put(JSONObject(seed.getJSONArray("records").getJSONObject(6).toString()).put("id", 2003).put("externalId", "RES-2003").put("startsAt", "2026-12-20 10:00")) }
        panel("Carla Gomez")
        tap("Reservas")
        show("RES-2002 - Entregada")
        show("RES-2003 - Agendada")
        tap("Entregar")
        // Needed after each action because the panel's reload lands on POS again.
        reservations()
        show("RES-2003 - Entregada")
        show("RES-2001 - Agendada")
        // With RES-2003 delivered, the only Cancelar left belongs to RES-2001.
        tap("Cancelar")
        reservations()
        show("RES-2001 - Cancelada")
    }

    @Test
    fun contactSearchesTheClientByPhoneLinksItAndSendsTheVerifyLinkToTheChat() {
        signedIn()
        panel("Diego Pardo")
        waitFor("Contacto sin registrar")
        tap("Vincular WhatsApp")
        tap("Buscar cliente")
        show("Diego Alejandro Pardo", substring = true)
        // A tap on a row that a reload replaces is dropped: tap until the confirmation shows.
        compose.waitUntil(20_000) {
            runCatching { compose.onAllNodes(hasText("Diego Alejandro Pardo", substring = true)).onFirst().performClick() }
            compose.onAllNodes(hasText("Vincular WhatsApp")).fetchSemanticsNodes().isNotEmpty()
        }
        // The confirmation dialog's button is reached with press because it is outside the page's
        // list.
        press("Confirmar")
        waitFor("WhatsApp vinculado.")
        show("Cliente registrado")
        tap("Generar enlace")
        waitFor("Enlace de verificacion enviado al chat.")
        // The verification link appears as a message in the chat behind the panel.
        show("verifica o actualiza tus datos", substring = true)
    }

    @Test
    fun contactRegistersACompanyAndGoesBackToTheChatKeepingTheDraft() {
        signedIn()
        chat("Diego Pardo")
        waitFor("Mensaje"); compose.onNode(hasText("Mensaje") and hasSetTextAction()).performTextInput("Borrador para Diego")
        compose.onNodeWithContentDescription("Panel del cliente").performClick()
        tap("Registrar cliente")
        show("Nuevo cliente")
        type("Nombres", "Diego")
        show("Registrar cliente")
        // Registration stays disabled while the form lacks required fields, even with Nombres
        // filled.
        compose.onNode(hasText("Registrar cliente") and hasClickAction()).assertIsNotEnabled()
        tap("Tipo de documento: ", substring = true)
        // Choosing NIT switches the form to company fields, so Razon social must be filled instead
        // of personal data.
        press("NIT")
        type("Razon social", "Pardo Eventos SAS")
        show("Registrar cliente")
        press("Registrar cliente")
        press("Confirmar")
        waitFor("Cliente registrado.")
        show("Pardo Eventos SAS")
        tap("Volver al chat y conservar borrador")
        // The return action brings back the chat with the draft that was typed before opening the
        // panel.
        waitFor("Borrador para Diego")
        compose.onNodeWithContentDescription("Panel del cliente").performClick()
        waitFor("Pardo Eventos SAS")
    }

    @Test
    fun availabilityQueriesAProviderAndSendsTheConfirmedTimesToTheChat() {
        signedIn()
        chat("Carla Gomez")
        press("Disponibilidad")
        type("Buscar servicio o articulo", "masaje")
        tap("Masaje relajante 60 min")
        tap("Prestador: Cualquiera")
        press("Laura Diaz")
        tap("Consultar")
        show("09:00, 09:30, 10:00, 10:30, 15:00, 15:30")
        tap("Cantidad de horarios: Moderado")
        // The Minimo setting sends fewer times, so the earlier list of six must go before the next
        // query shows three.
        press("Minimo")
        gone("09:00, 09:30, 10:00, 10:30, 15:00, 15:30")
        tap("Consultar")
        show("09:00, 10:00, 15:00")
        tap("Confirmar")
        waitFor("Enviar disponibilidad")
        // The first Confirmar is in the page and is reached with tap. The second is the dialog's
        // button, which press finds as the last clickable match.
        press("Confirmar")
        gone("Enviar disponibilidad")
        compose.onNodeWithContentDescription("Volver").performClick()
        // The confirmation is sent into the chat, with the service name between asterisks.
        show("Le confirmamos, para el servicio *Masaje relajante 60 min*", substring = true)
    }

    @Test
    fun anInstagramChatBrowsesTheUnifiedContentAndSendsAnItem() {
        signedIn()
        chat("Elena Ruiz", archived = true)
        press("Respuestas")
        // The Planes category is not offered for this chat, so the count must be 0.
        assertEquals(0, count("Planes"))
        tap("Promociones")
        tap("Bono de temporada")
        waitFor("Enviar por Instagram")
        press("Confirmar")
        gone("Enviar por Instagram")
        compose.onNodeWithContentDescription("Volver").performClick()
        show("Este mes el bono de spa tiene 15% de descuento.")
    }
}
