package co.valleto.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the stand-in server, opens MainActivity against it,
 * signs in when -Dvalleto.user and -Dvalleto.password are given, prints the text on the screen and
 * writes a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val standIn = StandIn()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Polls for up to 20 seconds until at least one node shows the text, and fails the test with a
     * timeout otherwise.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun start() {
        println("Stand-in server: " + standIn.start().endpoint)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Ingresar")
        System.getProperty("valleto.user")?.let { user ->
            compose.onNodeWithText("Usuario").performTextInput(user)
            compose.onNodeWithText("Clave").performTextInput(System.getProperty("valleto.password").orEmpty())
            compose.onNodeWithText("Ingresar").performClick()
            // The login is left once no node reads Ingresar; the fixed second gives the landing
            // screen time to load before the dump.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Ingresar")).fetchSemanticsNodes().isEmpty() }
            Thread.sleep(1_000)
        }
        compose.waitForIdle()
        println("Screen text:")
        // atLeastOneRootRequired makes the fetch fail instead of printing nothing when no window
        // is composed.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = true).forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's current size, so a view not yet laid out, with a
            // width or height of 0, makes createBitmap throw.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) File("target/screen.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
                    .also { println("Screenshot: " + it.absolutePath) }
            }, Handler(Looper.getMainLooper()))
        }
        // Runs the PixelCopy callback queued on the main looper; without it the PNG is not written
        // before close.
        shadowOf(Looper.getMainLooper()).idle()
        scenario.close()
    }
}
