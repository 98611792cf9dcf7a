/*
 * Tests the softphone tab and VoIP push handling on a tall 411 by 1400 dp screen. Before each
 * test, permissions grants audio, Bluetooth connect and notification permissions. openPhone saves
 * a session, launches and opens the Telefono tab. push feeds a data message to
 * GRP5MessagingService and returns the single notification's actions, and answer fires Contestar
 * and launches whatever activity it started. Tests that edit or read server state mid-run do so
 * inside synchronized on the object returned by standIn.start.
 */
package co.valleto.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** The phone's jobs, driven through MainActivity against the stand-in server and the SIP stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PhoneTest : AppTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The same id goes into the push data and into the voip_call query of the decline test, so
     * both refer to one call.
     */
    private val callID = "3f2b8c1e-5d4a-4b6f-9a7e-1c2d3e4f5a6b"

    /**
     * Runs before each test, so the app's permission checks pass without a prompt.
     */
    @Before fun permissions() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)

    private fun openPhone() {
        savedSession()
        launch()
        waitFor("Telefono")
        compose.onNodeWithText("Telefono").performClick()
    }

    /**
     * Matches by substring and does not scroll. onNode fails if the text matches more than one
     * node.
     */
    private fun tap(text: String) = compose.onNode(hasText(text, substring = true)).performClick()

    /** Hands the push to the messaging service and returns the call notification's actions. */
    private fun push(): List<android.app.Notification.Action> {
        // setupService creates the service and runs its onCreate; the message is then delivered
        // directly with the call id, handle and caller name in its data map.
        Robolectric.setupService(GRP5MessagingService::class.java).onMessageReceived(RemoteMessage.Builder("valleto@fcm.googleapis.com")
            .setData(mapOf("voip_call_id" to callID, "voip_handle" to "702", "voip_caller_name" to "Mario Diaz")).build())
        // single() fails the test unless exactly one notification is posted.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().actions.toList()
    }

    /** Opens what the notification's answer action starts, as the system would. */
    private fun answer(actions: List<android.app.Notification.Action>) {
        actions.first { it.title.toString() == "Contestar" }.actionIntent.send()
        // Sending the PendingIntent makes the app start an activity, which Robolectric only
        // records. Launching the recorded intent stands in for the system.
        launch(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aBadAccountWaitsWithItsMessageAndRetryRegistersTheFixedOne() {
        // Seeds the first account with extension 123, which the test expects to fail verification.
        val server = standIn.start { it.getJSONArray("softphoneAccounts").getJSONObject(0).put("extension", "123") }
        openPhone()
        waitFor("No se pudo verificar la cuenta SIP.")
        compose.onNodeWithText("Reintentando").assertExists()
        // Restores a valid extension while the screen is retrying; Reconectar must then register
        // the account.
        synchronized(server) { server.state.getJSONArray("softphoneAccounts").getJSONObject(0).put("extension", "701") }
        compose.onNodeWithContentDescription("Reconectar").performClick()
        waitFor("Disponible")
        compose.onNodeWithText("Extension 701").assertExists()
        compose.onNodeWithText("No se pudo verificar la cuenta SIP.").assertDoesNotExist()
    }

    @Test
    fun pickALineDialHangUpAndTheControlsDuringTheCall() {
        standIn.start()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Lists only a built-in speaker as a communication device. Picking the Bluetooth earpiece
        // then has to fail with its message, and the speaker stays on.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        openPhone()
        waitFor("Disponible")
        tap("Linea: Centro")
        tap("Norte")
        compose.onNodeWithText("Numero o extension").performTextInput("3001112233")
        tap("Llamar")
        // The Norte line refuses an external number; replacing it with a three-digit extension
        // lets the call go through.
        waitFor("Esta linea no tiene llamadas externas habilitadas.")
        compose.onNodeWithText("Numero o extension").performTextReplacement("702")
        tap("Llamar")
        waitFor("En llamada")
        // Each control is clicked and checked in one chain, so all three end switched on.
        listOf("Silencio", "Espera", "Altavoz").forEach { compose.onNodeWithContentDescription(it).performClick().assertIsOn() }
        compose.onNodeWithText("5").performClick()
        tap("Auricular / Bluetooth")
        waitFor("No hay un auricular Bluetooth conectado.")
        compose.onNodeWithContentDescription("Altavoz").assertIsOn()
        tap("Colgar")
        waitFor("Disponible")
        // The digit went out as a tone, so the number is as dialed.
        compose.onNodeWithText("702").assertExists()
        compose.onNodeWithText("Llamar", substring = true).assertExists()
    }

    @Test
    fun theDirectorySearchesAndLoadsMoreAndPutsTheExtensionInTheNumber() {
        standIn.start()
        openPhone()
        tap("Directorio de extensiones")
        waitFor("Raul Cano")
        compose.onNodeWithText("Hugo Leon").assertDoesNotExist()
        // A tap while a load replaces the list is dropped: tap until the next page shows.
        compose.waitUntil(20_000) {
            // runCatching keeps a missing or busy button from ending the wait. The loop succeeds
            // once the next page's entry can be scrolled to.
            runCatching { tap("Cargar mas") }
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Hugo Leon")) }.isSuccess
        }
        compose.onNodeWithText("Nombre o extension").performTextInput("mar")
        waitFor("Marta Gil")
        // Waiting for an entry that does not match to vanish proves the search result replaced the
        // list.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Ana Rojas", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Picking an entry returns to the dialer with its extension in the number field.
        tap("Mario Diaz")
        waitFor("Disponible")
        compose.onNodeWithText("702").assertExists()
    }

    @Test
    fun aVoipPushRingsAndAnsweringOpensThePhoneAndTakesTheCall() {
        val server = standIn.start()
        savedSession()
        val actions = push()
        // The actions appear in this order: decline first, then answer.
        assertEquals(listOf("Rechazar", "Contestar"), actions.map { it.title.toString() })
        answer(actions)
        waitFor("Telefono", selected = true)
        waitFor("En llamada")
        compose.onNodeWithText("Mario Diaz").assertExists()
        // After answering, the server's first call record must be in the ready state.
        assertEquals("ready", synchronized(server) { server.state.getJSONArray("voipCalls").getJSONObject(0).getString("state") })
    }

    @Test
    fun declineFromTheNotificationEndsTheCallAndItsWakeIsDroppedWithItsMessage() {
        standIn.start()
        savedSession()
        val actions = push()
        actions.first { it.title.toString() == "Rechazar" }.actionIntent.send()
        // Drains the main looper so the decline action's handling runs. The call is then polled
        // through the API until active is false; optBoolean also yields false when the key is
        // missing.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(20_000) { runBlocking { !Api(vault).request("voip_call", obj("callID" to callID)).optBoolean("active") } }
        // Answering after the call has ended must show the unavailable message instead of joining.
        answer(actions)
        waitFor("La llamada ya no esta disponible.")
        compose.onNodeWithText("En llamada").assertDoesNotExist()
    }
}
