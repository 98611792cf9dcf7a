package co.valleto.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start's jobs, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun freshStartShowsTheLoginAndSignInLandsOnHomeWithTheUsersTabsAndCounts() {
        standIn.start()
        launch()
        signIn("ana", "ana-clave-2026")
        waitFor("Inicio", selected = true)
        listOf("WhatsApp", "Interno", "Telefono", "Menu").forEach { compose.onNodeWithText(it).assertExists() }
        // One unread active chat, one unread internal thread, two unread mails.
        waitFor("2")
        // Counting the nodes, not asserting one, requires both badges reading 1 to show; a third
        // node reading 1 would fail it too.
        assertEquals(2, compose.onAllNodes(hasText("1")).fetchSemanticsNodes().size)
    }

    @Test
    fun accessHidesTabsAndTheProviderCountShowsOnHome() {
        standIn.start()
        launch()
        signIn("luis", "luis-clave-2026")
        waitFor("Inicio", selected = true)
        // Waiting for the count first makes the tab checks below run on the loaded home.
        waitFor("1")
        listOf("WhatsApp", "Telefono").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        compose.onNodeWithText("Interno").assertExists()
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndStaysOnTheLogin() {
        standIn.start()
        launch()
        signIn("ana", "otra-clave")
        waitFor("Usuario o clave incorrectos.")
        compose.onNodeWithText("Ingresar").assertExists()
        assertNull(vault.token())
    }

    @Test
    fun aNewerBuildFromLoginShowsTheAvailableUpdateCard() {
        standIn.start { it.getJSONObject("versionPolicy").put("latestBuild", 107).put("updateAvailable", true) }
        launch()
        signIn("ana", "ana-clave-2026")
        waitFor("Actualizacion disponible")
        compose.onNodeWithText("Actualizar").assertExists()
        waitFor("Inicio", selected = true)
    }

    @Test
    fun aRequiredUpdateFromTheSavedSessionReplacesTheApp() {
        // updateRequired on a saved session must block the app before its tabs show, which the
        // absent Menu tab checks.
        standIn.start { it.getJSONObject("versionPolicy").put("latestBuild", 108).put("updateRequired", true).put("updateAvailable", true) }
        savedSession()
        launch()
        waitFor("Actualizacion requerida")
        compose.onNodeWithText("Actualizar").assertExists()
        compose.onNodeWithText("Menu").assertDoesNotExist()
    }

    @Test
    fun theSavedSessionIsRestoredAndA401ReturnsToTheLogin() {
        standIn.start()
        savedSession()
        val first = launch()
        waitFor("Inicio", selected = true)
        compose.onNodeWithText("Ingresar").assertDoesNotExist()
        first.close()
        runBlocking { Api(vault).request("logout") }
        launch()
        waitFor("Tu sesion vencio. Inicia sesion de nuevo.")
        compose.onNodeWithText("Ingresar").assertExists()
        assertNull(vault.token())
    }

    @Test
    fun countsAnsweredAfterTheSessionEndedAreDropped() {
        // Keeps chat_counts unanswered until the test completes it, so its answer arrives after
        // the 401 has been reported.
        val counts = CompletableDeferred<JSONObject>()
        val api = object : GRP5API {
            override val token = "a".repeat(64)
            override suspend fun login(username: String, password: String) = JSONObject()
            override suspend fun request(action: String, fields: JSONObject) = when (action) {
                "session", "app_access" -> obj("user" to obj("id" to 30), "access" to obj("whatsapp" to true))
                "chat_counts" -> counts.await()
                else -> JSONObject()
            }
            override suspend fun mutate(action: String, fields: JSONObject) = JSONObject()
            override suspend fun media(action: String, fields: JSONObject) = ByteArray(0) to ""
            override fun clear() {}
        }
        val model = AppModel(ApplicationProvider.getApplicationContext(), api)
        // Drains the main looper so whatever the model posted while being created has run before
        // refresh starts.
        shadowOf(Looper.getMainLooper()).idle()
        model.viewModelScope.launch { model.refresh() }
        // Reported while refresh is still suspended on the counts.
        model.report(ApiFailure(401, "Tu sesion vencio. Inicia sesion de nuevo."))
        counts.complete(JSONObject().put("unreadCount", 3))
        // Lets the resumed refresh run; the 3 it receives must not reach whatsappCount once the
        // session is gone.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(model.session)
        assertEquals(0, model.whatsappCount)
    }

    @Test
    fun tabsSwitchAndBackLeavesAPage() {
        standIn.start()
        savedSession()
        // The provider_calendar extra opens the calendar page at launch, and Back must leave it
        // for the home tab.
        launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("provider_calendar", "1"))
        waitFor("Calendario")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Inicio", selected = true)
        compose.onNodeWithText("Calendario").assertDoesNotExist()
        compose.onNodeWithText("WhatsApp").performClick()
        waitFor("WhatsApp", selected = true)
    }

    @Test
    fun signOutReturnsToTheLoginAndClearsTheSession() {
        standIn.start()
        val token = savedSession().str("token")
        launch()
        waitFor("Menu")
        compose.onNodeWithText("Menu").performClick()
        // The menu is a list longer than the screen: scroll to its last row.
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Cerrar sesion")); compose.onNodeWithText("Cerrar sesion").performClick() }.isSuccess }
        waitFor("Confirmar")
        compose.onNodeWithText("Confirmar").performClick()
        waitFor("Ingresar")
        assertNull(vault.token())
        // Puts the old token back to prove that the sign-out also ended the session on the server,
        // not only in the vault.
        vault.save(token)
        val refused = runCatching { runBlocking { Api(vault).request("session") } }.exceptionOrNull()
        // The cast throws, failing the test, when the call succeeded or failed with another
        // exception.
        assertEquals(401, (refused as ApiFailure).status)
    }
}
