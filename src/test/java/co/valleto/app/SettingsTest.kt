/*
 * Drives the settings and privacy jobs through MainActivity: notifications by branch, push
 * registration and delivery, biometric sign-in, location sharing and sign-out. Robolectric shadows
 * play the system services the app reaches: the biometric manager and prompt, the notification
 * manager, the location manager, and the activity's permission requests and started intents.
 * Results are checked both on screen and on the server, through Api(vault) requests or by reading
 * the server's state, so a screen that only looks right does not pass. openSettings expects a
 * signed-in app, so tests without savedSession sign in first.
 */
package co.valleto.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import co.valleto.server.StandInServer
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The settings' and privacy's jobs, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * Fetched again from ApplicationProvider on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Uses hasScrollAction, so any scrollable container qualifies; a failed scroll is retried for
     * up to 20 seconds.
     */
    private fun show(text: String) = compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    private fun tap(text: String) {
        show(text)
        compose.onNodeWithText(text).performClick()
    }

    /** Ajustes is tapped once the menu's modules (a wallet) are in: they move the rows below them. */
    private fun openSettings() {
        waitFor("Menu")
        compose.onNodeWithText("Menu").performClick()
        show("Billetera Centro")
        tap("Ajustes")
        // The section header confirms that Ajustes has opened.
        waitFor("Notificaciones por sede")
    }

    /**
     * Makes the shadowed BiometricManager report that authentication is possible, so the app
     * offers its biometric options.
     */
    private fun biometricSensor() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)

    @Test
    fun notificationsByBranchLoadAndOneIsSwitchedOff() {
        standIn.start()
        savedSession()
        launch()
        openSettings()
        waitFor("Norte")
        // Index 1 is the screen's second switch. It is tapped and then awaited as off.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitUntil(20_000) { runCatching { compose.onAllNodes(isToggleable())[1].assertIsOff() }.isSuccess }
        // The server must end with only branch 1 in branchIDs, compared as the JSON text [1].
        compose.waitUntil(20_000) { runBlocking { Api(vault).request("preferences") }.getJSONArray("branchIDs").toString() == "[1]" }
    }

    @Test
    fun aFailedLoadOfTheNotificationsShowsRetry() {
        // Removing preferences from the seed makes the load fail, which must bring up Reintentar.
        standIn.start { it.remove("preferences") }
        savedSession()
        launch()
        openSettings()
        waitFor("Reintentar")
    }

    @Test
    fun pushRegistrationShowsItsStateTestPermissionAndSystemPage() {
        standIn.start()
        savedSession()
        val scenario = launch()
        openSettings()
        waitFor("Este dispositivo aun no recibe notificaciones.")
        // The token is registered directly through Api, so Actualizar registro then finds the
        // device registered.
        runBlocking { Api(vault).request("push_register", obj("token" to "t-1", "platform" to "android", "phone" to true)) }
        tap("Probar notificacion")
        waitFor("Prueba programada; debe llegar en unos segundos.")
        tap("Actualizar registro")
        compose.waitUntil(20_000) {
            // The main looper is advanced by 500 ms on each poll so delayed main-thread work can
            // run before the text is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.onAllNodes(hasText("Este dispositivo recibe notificaciones.")).fetchSemanticsNodes().isNotEmpty()
        }
        tap("Permitir notificaciones")
        tap("Ajustes de notificaciones")
        scenario.onActivity { activity ->
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        }
        // No message containing No fue posible may be on screen.
        assertNull(compose.onAllNodes(hasText("No fue posible", substring = true)).fetchSemanticsNodes().firstOrNull())
    }

    @Test
    fun aNewTokenIsRegisteredAndAMessageTapRoutes() {
        standIn.start()
        savedSession()
        // The first launch only confirms the session reaches Inicio and is then closed, so the
        // later launch comes from the notification.
        launch().also { waitFor("Inicio", selected = true) }.close()
        val service = Robolectric.buildService(GRP5MessagingService::class.java).create().get()
        service.onNewToken("token-2")
        // onNewToken must register the token with the server; push_status is polled until it
        // reports delivery as ready.
        compose.waitUntil(20_000) { runBlocking { Api(vault).request("push_status") }.optBoolean("pushDeliveryReady") }
        service.onMessageReceived(RemoteMessage.Builder("valleto@fcm.googleapis.com").setData(mapOf("title" to "Agenda", "body" to "Nueva cita", "provider_calendar" to "1")).build())
        // single fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The message data carries provider_calendar, and launching the notification's saved
        // intent must land on Calendario.
        launch(shadowOf(notification.contentIntent).savedIntent)
        waitFor("Calendario")
    }

    @Test
    fun biometricSignInIsTurnedOnUsedAndTurnedOff() {
        standIn.start()
        biometricSensor()
        savedSession()
        launch()
        openSettings()
        tap("Activar biometria")
        compose.onNodeWithText("Usuario").performTextInput("ana")
        compose.onNodeWithText("Clave").performTextInput("otra-clave")
        compose.onNodeWithText("Continuar").performClick()
        // A wrong password is refused without ending the session, so the token stays in vault.
        waitFor("Usuario o clave incorrectos.")
        assertNotNull(vault.token())
        compose.onNodeWithText("Clave").performTextReplacement("ana-clave-2026")
        compose.onNodeWithText("Continuar").performClick()
        // The sign-in form closes once the correct password is accepted.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Continuar")).fetchSemanticsNodes().isEmpty() }
        tap("Cerrar sesion")
        waitFor("Ingresar con biometria")
        compose.onNodeWithText("Ingresar con biometria").performClick()
        // Retried until a prompt session exists; that authentication then succeeds and signs the
        // user in again.
        compose.waitUntil(20_000) { runCatching { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }.isSuccess }
        openSettings()
        tap("Desactivar biometria")
        waitFor("Activar biometria")
        // Turning biometrics off must delete the saved credential.
        assertNull(BiometricLogin(app).credential())
    }

    @Test
    fun aSavedAccountWhoseUserChangedIsRefused() {
        standIn.start()
        biometricSensor()
        // A credential for user id 12 is saved before launch, with no session written.
        BiometricLogin(app).save(BiometricCredential(12, "ana", "ana-clave-2026"))
        launch()
        waitFor("Ingresar con biometria")
        compose.onNodeWithText("Ingresar con biometria").performClick()
        compose.waitUntil(20_000) { runCatching { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }.isSuccess }
        // Biometric sign-in with that credential is refused with this message, and the credential
        // is removed.
        waitFor("La cuenta guardada cambio.")
        assertNull(BiometricLogin(app).credential())
    }

    @Test
    fun privacyShowsThePolicyAndSharesTheLocationUntilStopped() {
        val server = standIn.start()
        // The server's private state field is read by reflection on every call, so each poll sees
        // the current locations.
        val locations = { (StandInServer::class.java.getDeclaredField("state").apply { isAccessible = true }.get(server) as JSONObject).getJSONObject("locations") }
        val scenario = launch()
        waitFor("Privacidad")
        compose.onNodeWithText("Privacidad").performClick()
        compose.onNodeWithText("Ver politica de privacidad").performClick()
        // The policy link must start an activity whose data ends with /privacidad.
        scenario.onActivity { assertTrue(shadowOf(it).nextStartedActivity.dataString!!.endsWith("/privacidad")) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Both location permissions are granted, GPS is enabled and a last known fix is set, all
        // before signing in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 4.6; longitude = -74.1; time = 1 })
        signIn("ana", "ana-clave-2026")
        openSettings()
        tap("Privacidad")
        compose.onNodeWithText("Aceptar y compartir ubicacion").performClick()
        waitFor("Compartiendo ubicacion.")
        // The server must store latitude 4.6 under key 11. optJSONObject keeps the poll from
        // throwing before that entry exists.
        compose.waitUntil(20_000) { locations().optJSONObject("11")?.optDouble("latitude") == 4.6 }
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 4.7; longitude = -74.1; time = 2 })
        compose.onNodeWithText("Actualizar ahora").performClick()
        // After a newer fix is set, Actualizar ahora must replace the stored latitude with 4.7.
        compose.waitUntil(20_000) { locations().getJSONObject("11").optDouble("latitude") == 4.7 }
        compose.onNodeWithText("Dejar de compartir").performClick()
        waitFor("Aceptar y compartir ubicacion")
        // getBoolean defaults to true here, so a missing key fails the check; consent_11 must be
        // stored as false.
        assertFalse(app.getSharedPreferences("location_sharing", Context.MODE_PRIVATE).getBoolean("consent_11", true))
    }

    @Test
    fun signOutFromSettings() {
        standIn.start()
        savedSession()
        launch()
        openSettings()
        tap("Cerrar sesion")
        waitFor("Ingresar")
        // Signing out must clear the token in vault.
        assertNull(vault.token())
    }
}
