/*
 * Drives the chat screens through MainActivity in a fixed 411×891 dp window, one independent
 * scenario per test. Each test seeds and starts the server through standIn (optionally editing the
 * seed JSON first), stores a session, launches the activity and finds Compose nodes by visible
 * text or content description. The helpers share the compose rule: tap waits and then clicks, gone
 * polls until a text disappears, open switches tab and then chat, and bold reads the laid-out font
 * weight that marks unread rows. Anything outside Compose, such as file pickers, share sheets and
 * saved files, goes through Robolectric shadows of the activity and the content resolver.
 */
package co.valleto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chats' jobs, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatTest : AppTest() {
    /**
     * A getter, so every access asks ApplicationProvider again and gets the application of the
     * test that is running; it supplies the content resolver, the cache dir and the context for
     * intents.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The seed edit runs inside start, before the server serves anything, and savedSession runs
     * before launch so the activity starts with a session already stored. The result is the pair
     * (server, scenario) that tests destructure.
     */
    private fun signedIn(change: (JSONObject) -> Unit = {}) = standIn.start(change).also { savedSession() }.let { it to launch() }

    /**
     * Waiting first matters because a click on a node that is not yet composed fails at once.
     * onFirst picks the first match when the same text shows in more than one place.
     */
    private fun tap(text: String) { waitFor(text); compose.onAllNodes(hasText(text)).onFirst().performClick() }

    /**
     * Polls for up to 20 s until no node carries the text. An immediate assertDoesNotExist would
     * fail while a transition or reload is still showing the old screen.
     */
    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun open(tab: String, chat: String) { tap(tab); waitFor(chat); tap(chat) }

    /**
     * Runs the node's GetTextLayoutResult semantics action, which fills the list with the text's
     * layout results. single() throws unless there is exactly one, and the check compares that
     * layout's fontWeight with Bold, the weight the list uses for unread rows.
     */
    private fun bold(text: String) = mutableListOf<TextLayoutResult>().also {
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
    }.single().layoutInput.style.fontWeight == FontWeight.Bold

    /**
     * onActivity runs the block on the main thread, so the result is copied out through a local
     * var. nextStartedActivity removes the intent it returns, so repeated calls from a waitUntil
     * loop see each started activity once and null when there is none.
     */
    private fun started(scenario: ActivityScenario<MainActivity>): Intent? { var intent: Intent? = null; scenario.onActivity { intent = shadowOf(it).nextStartedActivity }; return intent }

    @Test
    fun theWhatsAppTabFiltersActiveAndArchivedMarksUnreadAndOpensAChat() {
        signedIn()
        tap("WhatsApp")
        waitFor("Carla Gomez")
        // The unread chat is laid out bold and the read one normal, and the archived chat is
        // missing from the default Activos filter.
        assertTrue(bold("Carla Gomez"))
        assertFalse(bold("Diego Pardo"))
        compose.onNodeWithText("Elena Ruiz").assertDoesNotExist()
        tap("Archivados")
        waitFor("Elena Ruiz")
        compose.onNodeWithText("Carla Gomez").assertDoesNotExist()
        tap("Activos")
        waitFor("Carla Gomez")
        tap("Carla Gomez")
        waitFor("Para el viernes en la tarde")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Diego Pardo")
        // Opening a chat marks it read, so once back on the list its row loses bold; the wait
        // covers the list reloading after the return.
        compose.waitUntil(20_000) { !bold("Carla Gomez") }
    }

    @Test
    fun aSearchInAnotherBranchFindsAnArchivedChatAndOpensIt() {
        signedIn()
        tap("WhatsApp")
        // The search field and the search button both show Buscar. hasSetTextAction picks the
        // editable field here, and its negation picks the button further down.
        compose.onNode(hasText("Buscar") and hasSetTextAction()).performTextInput("elena")
        // The branch is switched before the search runs, so the match must come from the other
        // branch's archived chats, which the active list does not show.
        tap("Sede: Centro")
        tap("Norte")
        compose.onNode(hasText("Buscar") and !hasSetTextAction()).performClick()
        waitFor("Elena Ruiz")
        compose.onNodeWithText("Carla Gomez").assertDoesNotExist()
        tap("Elena Ruiz")
        // The chat header joins channel and branch, which confirms the chat opened in the branch
        // chosen for the search.
        waitFor("Instagram · Norte")
    }

    @Test
    fun theInternalTabListsThreadsAndContactsAndAContactOpensItsChat() {
        signedIn()
        tap("Interno")
        waitFor("Ana y Luis")
        waitFor("Compañeras PDS y practicantes")
        tap("Luis Mora")
        waitFor("Visto")
        compose.onNodeWithText("Nos vemos a las 3").assertExists()
        compose.onNode(hasText("Mensaje") and hasSetTextAction()).performTextInput("Alli estare")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // substring because the sent status is only part of a longer label under the message.
        waitFor("Enviado", substring = true)
    }

    @Test
    fun aContactOutsideThePdsGroupOpensItsChat() {
        standIn.start()
        // Signs in as a second user, for whom this contact sits under Otros contactos instead of
        // in the group.
        savedSession("luis", "luis-clave-2026")
        launch()
        tap("Interno")
        waitFor("Otros contactos")
        tap("Ana Rojas")
        // The editable Mensaje field only appears once the chat screen has opened, and the
        // not-found error must be absent.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Mensaje") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Contacto no encontrado.").assertDoesNotExist()
    }

    @Test
    fun theChatLoadsRefreshesOlderMessagesFollowsTheReplyRouteKeepsDraftsAndHidesTheComposerWhenReadOnly() {
        // Puts 22 older messages ahead of the chat's existing ones. Because the first page then
        // misses them, Antiguo 1 can only appear after Mensajes anteriores loads more.
        val (server, _) = signedIn { seed ->
            val old = (1..22).map { JSONObject().put("id", it).put("identity", "m$it").put("kind", "text").put("body", "Antiguo $it").put("channel", "whatsapp") }
            val chat = seed.getJSONObject("chatMessages").getJSONArray("1:573001112233")
            // JSONArray is not a Kotlin list, so List(chat.length()) copies its entries by index.
            // Appending them after old keeps the array ordered oldest first.
            seed.getJSONObject("chatMessages").put("1:573001112233", JSONArray(old + List(chat.length()) { chat.get(it) }))
        }
        open("WhatsApp", "Carla Gomez")
        waitFor("Para el viernes en la tarde")
        compose.onNodeWithText("Para el viernes en la tarde").assertIsDisplayed()
        // Scrolling to index 0 brings the top of the message list, where the load-older control
        // sits, into view.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        tap("Mensajes anteriores")
        waitFor("Antiguo 1")
        // Pushes an inbound message on another channel and handle. The chat then offers Usar
        // Instagram to switch its reply route, which the wait below allows up to 25 s to show.
        server.receive("1:573001112233", JSONObject().put("text", "Te escribo por Instagram").put("channel", "instagram").put("number", "carla.ig"))
        compose.waitUntil(25_000) { compose.onAllNodes(hasText("Usar Instagram")).fetchSemanticsNodes().isNotEmpty() }
        tap("Usar Instagram")
        gone("Usar Instagram")
        waitFor("Instagram · Centro")
        compose.onNode(hasText("Mensaje") and hasSetTextAction()).performTextInput("Te respondo por Instagram")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // Matches the sent bubble rather than the composer, which held the same text until the
        // send cleared it.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Te respondo por Instagram") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Reads the server's state while holding the server's monitor. The last entry in the
        // chat's array is the reply that was just sent.
        val reply = synchronized(server) { server.state.getJSONObject("chatMessages").getJSONArray("1:573001112233").let { it.getJSONObject(it.length() - 1) } }
        // The reply went to the handle and channel of the message received above, not to the
        // chat's original number and channel.
        assertEquals("carla.ig" to "instagram", reply.getString("number") to reply.getString("channel"))
        compose.onNode(hasText("Mensaje") and hasSetTextAction()).performTextInput("Borrador para Carla")
        compose.onNodeWithContentDescription("Volver").performClick()
        open("WhatsApp", "Diego Pardo")
        waitFor("Gracias por la atencion")
        // Drafts belong to one chat, so the other chat's composer does not show this text.
        compose.onNodeWithText("Borrador para Carla").assertDoesNotExist()
        compose.onNodeWithContentDescription("Volver").performClick()
        tap("Carla Gomez")
        // Coming back to the first chat restores its unsent draft.
        waitFor("Borrador para Carla")
        open("Interno", "Avisos de sede")
        // Waiting for the thread list to go away shows the read-only thread has opened. Its screen
        // has no editable composer.
        gone("Ana y Luis")
        compose.onNode(hasText("Mensaje") and hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun aChatWhoseChannelCantReplyRefusesTheSendWithItsReason() {
        signedIn()
        open("WhatsApp", "Felipe Soto")
        waitFor("Cuanto cuesta el masaje?")
        compose.onNode(hasText("Mensaje") and hasSetTextAction()).performTextInput("Cuesta 90.000")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // The refusal names its reason, and substring is needed because the sentence goes on.
        waitFor("Pasaron mas de 24 horas", substring = true)
    }

    @Test
    fun aTextAndAPickedFileAreSentAndAFileOver8MBIsRefused() {
        val (_, scenario) = signedIn()
        open("WhatsApp", "Diego Pardo")
        waitFor("Gracias por la atencion")
        compose.onNode(hasText("Mensaje") and hasSetTextAction()).performTextInput("Con gusto, Diego")
        compose.onNodeWithContentDescription("Enviar").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Con gusto, Diego") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val resolver = shadowOf(app.contentResolver)
        resolver.registerInputStream(Uri.parse("content://fotos/1"), ByteArray(1024).inputStream())
        // 8_388_609 is 8 × 1024 × 1024 + 1, one byte over the limit that the refusal message
        // names.
        resolver.registerInputStream(Uri.parse("content://fotos/2"), ByteArray(8_388_609).inputStream())
        tap("Archivos")
        // The picker opened by Archivos is answered with the oversized URI. The refusal message
        // must show and no attachment is kept.
        pick(scenario, Uri.parse("content://fotos/2"))
        waitFor("Maximo 8 MB por archivo.")
        tap("Fotos")
        pick(scenario, Uri.parse("content://fotos/1"))
        // The accepted 1 KB pick shows as a pending attachment labelled archivo before the send.
        waitFor("archivo")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // After the send, the message carries an Abrir archivo control and the composer's
        // attachment chip is cleared.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Abrir archivo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Quitar adjunto").assertDoesNotExist()
    }

    @Test
    fun aLongPressQuotesAMessageAndAnInternalMessageIsAcknowledged() {
        signedIn()
        open("WhatsApp", "Carla Gomez")
        waitFor("Para el viernes en la tarde")
        // The long press goes through the semantics action, which starts a quoted reply shown
        // above the composer.
        compose.onNodeWithText("Para el viernes en la tarde").performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("Respondiendo a: Para el viernes en la tarde")
        compose.onNodeWithContentDescription("Quitar respuesta").performClick()
        gone("Respondiendo a: Para el viernes en la tarde")
        compose.onNodeWithContentDescription("Volver").performClick()
        open("Interno", "Ana y Luis")
        waitFor("Visto")
        // Tapping Visto acknowledges the internal message, and the control then disappears.
        tap("Visto")
        gone("Visto")
    }

    @Test
    fun anAttachmentOpensSavesShowsFullScreenAndScansItsQr() {
        // Encodes a code as a 200×200 QR bit matrix and paints set modules black and the rest
        // white, so the attachment holds a scannable image.
        val bits = QRCodeWriter().encode("BONO-7788", BarcodeFormat.QR_CODE, 200, 200)
        val image = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 200) for (y in 0 until 200) image.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // Appends an image message to this chat's seed, with the PNG as Base64 in its data field.
        val (_, scenario) = signedIn { seed ->
            seed.getJSONObject("chatMessages").getJSONArray("1:573004445566")
                .put(JSONObject("""{"id": 201, "identity": "m201", "kind": "image", "fileName": "bono.png", "channel": "whatsapp"}""").put("data", Base64.getEncoder().encodeToString(png)))
        }
        open("WhatsApp", "Diego Pardo")
        waitFor("bono.png")
        tap("bono.png")
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Cerrar")).fetchSemanticsNodes().isNotEmpty() }
        // Tapping the image opens it full screen. The first Cerrar node closes that view before
        // the other actions are tried.
        compose.onAllNodes(hasContentDescription("Cerrar")).onFirst().performClick()
        compose.onNodeWithContentDescription("Abrir archivo").performClick()
        // Abrir archivo hands the file to other apps through a chooser intent, which is polled for
        // through started.
        compose.waitUntil(20_000) { started(scenario)?.action == Intent.ACTION_CHOOSER }
        val saved = File(app.cacheDir, "guardado.png")
        // The save's document URI is backed by a real file in the cache dir, so the bytes written
        // can be measured.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://documentos/1"), saved.outputStream())
        compose.onNodeWithContentDescription("Descargar archivo").performClick()
        pick(scenario, Uri.parse("content://documentos/1"))
        waitFor("Archivo guardado.")
        // An equal length shows that the whole PNG was written, not just a part of it.
        assertEquals(png.size.toLong(), saved.length())
        compose.onNodeWithContentDescription("Consultar bono recibido").performClick()
        // The scan looks up the decoded code. Text mentioning bono other than the file name shows
        // a lookup result, and No se encontro must be absent.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("bono", substring = true, ignoreCase = true) and !hasText("bono.png")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("No se encontro", substring = true).assertDoesNotExist()
    }

    @Test
    fun archivingClosesTheChatAndMovesItToArchivados() {
        signedIn()
        open("WhatsApp", "Carla Gomez")
        waitFor("Para el viernes en la tarde")
        compose.onNodeWithContentDescription("Archivar").performClick()
        waitFor("Diego Pardo")
        // Archiving closes the chat, and the list it returns to no longer shows it under Activos.
        gone("Carla Gomez")
        tap("Archivados")
        waitFor("Carla Gomez")
    }

    @Test
    fun notificationIntentsOpenTheirChatsAlsoBeforeSignIn() {
        standIn.start()
        // Each launch copies this base intent, so the extra from the first launch does not carry
        // into the second.
        val intent = Intent(app, MainActivity::class.java)
        // The notification arrives while signed out; after signIn the app still opens that chat.
        launch(Intent(intent).putExtra("notification_id", "wa-501"))
        signIn("ana", "ana-clave-2026")
        waitFor("Para el viernes en la tarde")
        launch(Intent(intent).putExtra("internal_notification_id", "in-701"))
        waitFor("Visto")
    }
}
