/*
 * Exercises the mail screens reached from the Menu tab: accounts, folders, search, selection,
 * message actions, compose with attachments, signature and notifications. openMenuMail does not
 * start the server, so each test calls standIn.start before it; openMail then opens the account
 * and, if named, a folder. Helpers that wait on reloads keep retrying, and shown scrolls the
 * page's one scrollable list before a node is used. Checks that the screen cannot show, the unread
 * count and the saved signature, call Api(vault) directly under runBlocking. pick answers the
 * document picker through the shadow of the launched activity, so scenario must be set before it
 * runs.
 */
package co.valleto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The mail's jobs, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MailTest : AppTest() {
    /**
     * Set by openMenuMail or by a direct launch; pick and the lifecycle moves read it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Opens "Correo" from the Menu tab. */
    private fun openMenuMail() {
        // The session is saved before launch, so the activity starts signed in.
        savedSession()
        scenario = launch()
        waitFor("Menu")
        compose.onNodeWithText("Menu").performClick()
        waitFor("Correo")
        compose.onNodeWithText("Correo").performClick()
    }

    /** Opens mail from the menu, then the account and, if named, a folder. */
    private fun openMail(folder: String? = null) {
        openMenuMail()
        waitFor("ana@valleto.example")
        compose.onNodeWithText("ana@valleto.example").performClick()
        // A folder is only tapped when one is named, after waiting for the account's folder list.
        folder?.let { waitFor(it); compose.onNodeWithText(it).performClick() }
    }

    /** Taps [row] until [shows] is on screen: a list that reloads can drop a tap on a row it replaces. */
    private fun open(row: String, shows: String) = compose.waitUntil(20_000) {
        runCatching { compose.onAllNodes(hasText(row)).onFirst().performClick() }
        compose.onAllNodes(hasText(shows)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Scrolls the page's list to the text and gives its node. */
    private fun shown(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)).let { compose.onNodeWithText(text) }

    /**
     * The send button may sit below the compose form, so it is scrolled into view before the
     * click.
     */
    private fun send() = shown("Enviar").performClick()

    /**
     * The Menu tab label and its badge count share one node. Waits until a node holds both, for
     * example Menu with 1.
     */
    private fun menuBadge(count: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText("Menu") and hasText(count)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Asks the server for the counts with the test's vault. optInt yields 0 when the field is
     * missing.
     */
    private fun unread() = runBlocking { Api(vault).request("mail_counts").optInt("unread") }

    /** Answers the document picker with a file of the given size. */
    private fun pick(bytes: Int) = scenario.onActivity { activity ->
        val file = File(activity.cacheDir, "pick-$bytes").apply { writeBytes(ByteArray(bytes)) }
        // Answers the activity most recently started for a result, the picker opened just before,
        // with RESULT_OK and the file URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun openMailShowsAccountsFoldersWithUnreadMessagesAndSearch() {
        standIn.start()
        openMail()
        waitFor("Recibidos")
        compose.onNodeWithText("Papelera").assertExists()
        compose.onNodeWithText("Recibidos").performClick()
        waitFor("Cierre de caja")
        compose.onNodeWithText("bodega@valleto.example").assertExists()
        compose.onNodeWithText("Buscar por remitente, asunto o texto").performTextInput("toallas")
        // Typing filters the list as it goes; a message without the term must leave while the one
        // that has it stays.
        gone("Cierre de caja")
        compose.onNodeWithText("Inventario").assertExists()
        compose.onNodeWithContentDescription("Limpiar").performClick()
        waitFor("Cierre de caja")
    }

    @Test
    fun aUserWithoutAccountsIsToldSo() {
        // Empties the first account's users list, so the signed-in user has no account.
        standIn.start { it.getJSONArray("mailAccounts").getJSONObject(0).put("users", org.json.JSONArray()) }
        openMenuMail()
        waitFor("No tienes cuentas de correo asignadas.")
    }

    @Test
    fun createAFolder() {
        standIn.start()
        openMail()
        waitFor("Recibidos")
        compose.onNodeWithContentDescription("Crear carpeta").performClick()
        waitFor("Nueva carpeta")
        compose.onNodeWithText("Nombre").performTextInput("Proveedores")
        compose.onNodeWithText("Crear").performClick()
        waitFor("Proveedores")
    }

    @Test
    fun longPressSelectsMessagesThatMoveToTheTrashAndAreDeletedThere() {
        standIn.start()
        openMail("Recibidos")
        waitFor("Cierre de caja")
        // A long press starts selection, and a later plain tap adds the second message, which
        // gives 2 seleccionados.
        compose.onNodeWithText("Cierre de caja").performTouchInput { longClick() }
        compose.onNodeWithText("Inventario").performClick()
        waitFor("2 seleccionados")
        compose.onNodeWithContentDescription("Eliminar seleccionados").performClick()
        // Deleting from Recibidos moves both messages to Papelera and leaves the folder empty.
        waitFor("No hay mensajes.")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Papelera")
        compose.onNodeWithText("Papelera").performClick()
        waitFor("Inventario")
        // In Papelera deletion is final. Only the selected message goes and the other stays.
        compose.onNodeWithText("Inventario").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Eliminar seleccionados").performClick()
        gone("Inventario")
        compose.onNodeWithText("Cierre de caja").assertExists()
    }

    @Test
    fun aMessageIsStarredMarkedUnreadDeletedAndShowsImagesAndAttachments() {
        standIn.start()
        openMail("Recibidos")
        waitFor("Cierre de caja")
        open("Cierre de caja", "Adjunto el cierre de caja del dia.")
        // Two messages start unread, and opening one leaves 1.
        assertEquals(1, unread())
        compose.onNodeWithContentDescription("Destacar").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Quitar destacado")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Quitar destacado").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Destacar")).fetchSemanticsNodes().isNotEmpty() }
        shown("Mostrar imagenes").performClick()
        gone("Mostrar imagenes")
        shown("cierre.pdf")
        compose.onNodeWithText("Adjuntos").assertExists()
        // The overflow button is scrolled into view before the click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Mas acciones"))
        compose.onNodeWithContentDescription("Mas acciones").performClick()
        compose.onNodeWithText("Marcar no leido").performClick()
        waitFor("Inventario")
        // Marking it unread brings the count back to 2 and returns to the list.
        assertEquals(2, unread())
        open("Inventario", "Faltan toallas en la sede Norte.")
        compose.onNodeWithContentDescription("Mas acciones").performClick()
        compose.onNodeWithText("Eliminar").performClick()
        waitFor("Cierre de caja")
        gone("Inventario")
    }

    @Test
    fun replyPrefillsAndANewMailWithAttachmentsIsSentAndKept() {
        standIn.start()
        openMail("Recibidos")
        waitFor("Cierre de caja")
        open("Cierre de caja", "Adjunto el cierre de caja del dia.")
        compose.onNodeWithContentDescription("Responder a todos").performClick()
        // Reply-all prefixes the subject with RE: and fills in the sender and the other recipient.
        waitFor("RE: Cierre de caja")
        compose.onNodeWithText("marta@valleto.example").assertExists()
        compose.onNodeWithText("caja@valleto.example").assertExists()
        send()
        waitFor("Correo enviado.")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Redactar")
        compose.onNodeWithText("Redactar").performClick()
        waitFor("Para")
        compose.onNodeWithText("Para").performTextInput("bodega@valleto.example")
        shown("Asunto").performTextInput("Pedido")
        shown("Documento").performClick()
        pick(2048)
        // 2048 bytes are labelled 2 KB.
        shown("archivo (2 KB)")
        shown("Foto").performClick()
        // 9,000,000 bytes are over the 8 MB limit, so it is refused and only the message shows.
        pick(9_000_000)
        waitFor("Maximo 8 MB por archivo.")
        shown("Documento").performClick()
        pick(5000)
        // 5000 bytes are labelled 5 KB.
        shown("archivo (5 KB)")
        // The first Retirar belongs to the first attachment, the 2 KB one, which the gone check
        // confirms.
        compose.onAllNodes(hasContentDescription("Retirar"))[0].performClick()
        gone("archivo (2 KB)")
        send()
        // A sent mail returns to the folder list, whose search field marks it.
        waitFor("Buscar por remitente, asunto o texto")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Enviados")
        // Opens Enviados until the new message shows; the reply sent earlier is there too.
        open("Enviados", "Pedido")
        compose.onNodeWithText("RE: Cierre de caja").assertExists()
        compose.onNodeWithText("Pedido").performClick()
        waitFor("bodega@valleto.example", substring = true)
        shown("5 KB")
        // Only the 5 KB attachment was sent with the message.
        compose.onNodeWithText("archivo").assertExists()
    }

    @Test
    fun theSignatureIsDrawnWrittenAndSaved() {
        standIn.start()
        openMail()
        waitFor("Firma")
        compose.onNodeWithText("Firma").performClick()
        waitFor("Ana Rojas - Centro")
        // A swipe across the tagged drawing area draws a stroke before the text is changed.
        compose.onNodeWithTag("mail.signature.drawing").performTouchInput { swipe(Offset(10f, 10f), Offset(120f, 60f)) }
        compose.onNodeWithText("Ana Rojas - Centro").performTextReplacement("Ana Rojas - Gerencia")
        compose.onNodeWithText("Guardar firma").performScrollTo().performClick()
        waitFor("Firma guardada.")
        val account = runBlocking { Api(vault).request("mail_accounts") }.getJSONArray("accounts").getJSONObject(0)
        // Reads the account back from the server to confirm the new signature text was stored, not
        // just shown.
        assertEquals("Ana Rojas - Gerencia", account.str("signature"))
        compose.onNodeWithText("Firma").performClick()
        waitFor("Ana Rojas - Gerencia")
    }

    @Test
    fun aMailNotificationOpensThatMailAndTheBadgeFollowsTheCount() {
        standIn.start()
        savedSession()
        // A launch with the notification extra opens that message straight away, without going
        // through the menu.
        scenario = launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("mail_notification_id", "mail-1"))
        waitFor("Adjunto el cierre de caja del dia.")
        compose.onNodeWithContentDescription("Responder a todos").performClick()
        waitFor("RE: Cierre de caja")
        compose.onNodeWithText("marta@valleto.example").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Adjunto el cierre de caja del dia.")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Inventario")
        scenario.moveToState(Lifecycle.State.CREATED)
        // Moving to CREATED and back to RESUMED takes the activity through a pause and resume. The
        // badge must then show the unread count, 1, as reached after opening the notified message.
        scenario.moveToState(Lifecycle.State.RESUMED)
        menuBadge("1")
    }
}
