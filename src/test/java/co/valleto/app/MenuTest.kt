/*
 * Exercises the app menu end to end under Robolectric. Every test calls standIn.start first,
 * sometimes editing the seed JSON. openMenu then stores a session, launches MainActivity and
 * selects the Menu tab. The helpers work on Compose semantics: show scrolls the single scrollable
 * container until a text exists, tap scrolls and then clicks, and count reports how many nodes
 * carry a text at that moment. This lets a test prove that an entry is absent by counting zero.
 */
package co.valleto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.time.LocalDate
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The menu's jobs, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MenuTest : AppTest() {
    /**
     * Saves the given credentials as the session, launches, waits for the Menu tab, clicks it and
     * waits until it reads as selected. It returns the scenario from launch so a test can reach
     * the activity, as the photo step does.
     */
    private fun openMenu(user: String = "ana", password: String = "ana-clave-2026") = savedSession(user, password).let {
        launch().also { waitFor("Menu"); compose.onNodeWithText("Menu").performClick(); waitFor("Menu", selected = true) }
    }

    /**
     * Polls for up to 20 seconds. performScrollToNode throws while no matching node exists inside
     * the scrollable, and runCatching turns each throw into another try, so the wait ends once the
     * text has loaded and been scrolled into view.
     */
    private fun show(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess }

    private fun tap(text: String) {
        // Scrolling first matters because the target may lie below the visible part of the list.
        show(text)
        // onNodeWithText requires exactly one match, so a text shown twice on the page fails here.
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Counts the matches in the current tree without waiting. The result is therefore 0 both for
     * entries the access hides and for ones not loaded yet, and the tests call it only after a
     * wait has shown the page or inside waitUntil.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun theMenuListsWhatTheAccessAllowsAndTheUpdateCard() {
        // Marks an update as available in the seed's versionPolicy; the test then expects the
        // update card on the menu.
        standIn.start { it.getJSONObject("versionPolicy").put("latestBuild", 107).put("updateAvailable", true) }
        openMenu("luis", "luis-clave-2026")
        waitFor("Nueva version disponible")
        waitFor("Mi ficha")
        // performScrollToNode fails the test if either entry is missing, so this line asserts that
        // both are listed.
        listOf("Billetera Centro", "Ajustes").forEach { compose.onNode(hasScrollAction()).performScrollToNode(hasText(it)) }
        // Each hidden entry must match zero nodes. The entry's text is passed as the assertEquals
        // message, so a failure names the entry that appeared.
        listOf("Registro de huella", "Correo", "Agenda", "PDS", "Pagos recibidos", "Bogota", "Reportes de socios").forEach { assertEquals(it, 0, count(it)) }
    }

    @Test
    fun aDomainModuleOpensTheEmployeePageWithItsActionsPhotoAndEnrollment() {
        standIn.start()
        val scenario = openMenu()
        tap("Mi ficha")
        waitFor("3001234567")
        // The phone field is the node with a set-text action. onNode would fail if there were more
        // than one, so the field is found and edited without a label.
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextReplacement("3005550000")
        tap("Actualizar telefono")
        waitFor("Telefono actualizado.")
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        // After scrolling back to the top, the wait requires the new number in two nodes: the
        // edited field and at least one other place on the page that shows the saved value.
        compose.waitUntil(20_000) { count("3005550000") == 2 }
        // Writes a real 40 by 30 RGB PNG to a temp file, so the picked image is a decodable file.
        val image = File.createTempFile("foto", ".png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        tap("Cambiar foto")
        // Cambiar foto starts an activity for result, which Robolectric records instead of
        // running. The test takes that recorded intent and answers it with RESULT_OK and the temp
        // file's uri as data.
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        waitFor("Foto actualizada.")
        show("Cargada")
        // Volver leads back to the menu so that the fingerprint enrollment entry can be opened
        // next.
        compose.onNodeWithContentDescription("Volver").performClick()
        tap("Registro de huella")
        show("Coloca el mismo dedo dos veces", substring = true)
        tap("Iniciar registro")
        waitFor("Registro iniciado", substring = true)
        show("En registro")
    }

    @Test
    fun thePaymentsReportFiltersAndLoadsMore() {
        standIn.start()
        openMenu()
        tap("Pagos recibidos")
        show("Pablo Vega")
        // The first page must not yet contain this later row.
        assertEquals(0, count("Sara Diaz"))
        tap("Cargar mas")
        show("Sara Diaz")
        // After one Cargar mas, the next row is present but a row further on is still absent, so
        // only one page is added.
        assertEquals(0, count("Tomas Rey"))
        tap("Sede: Todas")
        compose.onNodeWithText("Norte").performClick()
        tap("Aplicar filtros")
        // The branch filter reloads the list. The wait ends when a row the filter excludes is
        // gone, and then a row from the chosen branch must be shown.
        compose.waitUntil(20_000) { count("Carla Gomez") == 0 }
        show("Elena Ruiz")
    }

    @Test
    fun aCitysControlIsSwitchedAndReloaded() {
        standIn.start()
        openMenu()
        tap("Bogota")
        waitFor("Luces")
        // Switches the first toggle on the city page and confirms it in the dialog.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("Confirmar").performClick()
        compose.waitUntil(20_000) {
            // Each poll advances the paused main looper by 500 ms so that delayed work posted
            // there runs, then checks whether the first switch now reads off.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            runCatching { compose.onAllNodes(isToggleable())[0].assertIsOff() }.isSuccess
        }
    }

    @Test
    fun partnerReportsShowTheOverviewACompanyAndReportsFromTheirDatesAndYearWithCharts() {
        standIn.start()
        openMenu()
        show("Billetera Centro")
        tap("Reportes de socios")
        show("Ultimos 30 dias")
        show("$2.050.000")
        tap("Empresa: Valleto SAS")
        compose.onNodeWithText("Valleto Norte SAS").performClick()
        show("$330.000")
        tap("Ventas diarias")
        // The daily report's subtitle must name the chosen company and the range from the first
        // day of the current month to today.
        waitFor("Valleto Norte SAS · ${LocalDate.now().withDayOfMonth(1)} · ${LocalDate.now()}")
        show("Ventas por dia")
        show("${LocalDate.now()}")
        show(money(180000.0))
        // Forty days back always falls before the first of the current month, since a month has at
        // most 31 days. For example, on the 10th that date lands in the previous month, so its row
        // must not exist.
        compose.onNodeWithText("${LocalDate.now().minusDays(40)}").assertDoesNotExist()
        compose.onNodeWithContentDescription("Volver").performClick()
        tap("Comparativos VS")
        // The comparison title pairs the current year with the previous one, and a label ending in
        // the previous year shows that the older series is drawn.
        show("Ventas de ${LocalDate.now().year} frente a ${LocalDate.now().year - 1}")
        show(" · ${LocalDate.now().year - 1}", substring = true)
    }

    @Test
    fun theWalletOpensTheTransfersOnlyWithAdministrationAccess() {
        standIn.start()
        openMenu()
        tap("Billetera Norte")
        // One wallet is refused with the permission message, while the other opens the transfer
        // order page; the test ties the difference to the user's access.
        waitFor("No tienes permiso para abrir este modulo.")
        tap("Billetera Centro")
        waitFor("Nueva orden de pago")
    }
}
