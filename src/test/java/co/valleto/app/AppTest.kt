package co.valleto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** What the jobs' tests share: the stand-in server, MainActivity's launches, waiting and signing in. */
abstract class AppTest {
    @get:Rule val standIn = StandIn()
    @get:Rule val compose = createEmptyComposeRule()

    val vault get() = SessionVault(ApplicationProvider.getApplicationContext())

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(intent: Intent? = null) =
        (intent?.let { ActivityScenario.launch<MainActivity>(it) } ?: ActivityScenario.launch(MainActivity::class.java)).also { scenarios += it }

    @After fun close() = scenarios.forEach { it.close() }

    /** FileProvider keeps the cache folder of the test that used it first; each test has its own. */
    @Before fun freshFileProvider() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** Waits until the activity starts a viewer chooser for a downloaded file named [name]. */
    fun viewed(scenario: ActivityScenario<MainActivity>, name: String) = compose.waitUntil(20_000) {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        intent?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.data?.path?.endsWith(name) == true
    }

    fun waitFor(text: String, selected: Boolean = false, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring).let { if (selected) it and isSelected() else it }).fetchSemanticsNodes().isNotEmpty()
    }

    fun signIn(username: String, password: String) {
        waitFor("Ingresar")
        compose.onNodeWithText("Usuario").performTextInput(username)
        compose.onNodeWithText("Clave").performTextInput(password)
        compose.onNodeWithText("Ingresar").performClick()
    }

    /** Answers the activity's picker, once it is launched, with [uri]. */
    fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        compose.waitUntil(20_000) {
            var launched = false
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                while (shadow.peekNextStartedActivityForResult()?.requestCode == -1) shadow.nextStartedActivityForResult
                launched = shadow.peekNextStartedActivityForResult() != null
            }
            launched
        }
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** Saves a session the way a sign-in in an earlier run did. */
    fun savedSession(username: String = "ana", password: String = "ana-clave-2026") = runBlocking { Api(vault).login(username, password) }
}
