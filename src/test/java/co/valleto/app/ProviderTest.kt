/*
 * Covers the provider portal for the luis login. open starts the server with an optional seed
 * change, saves that session and launches, optionally with an intent such as a notification's. The
 * scenario it returns lets a test close the activity before the next launch. scrollTo waits for a
 * text to load into the scrollable list and scrolls there, and tap adds a click. alarms counts
 * alarms scheduled through AlarmManager, which the running-service test uses to see the end alert
 * set and then cleared.
 */
package co.valleto.app

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The provider portal's jobs, driven through MainActivity against the stand-in server as luis. */
@RunWith(RobolectricTestRunner::class)
class ProviderTest : AppTest() {
    private fun open(change: (JSONObject) -> Unit = {}, intent: Intent? = null): ActivityScenario<MainActivity> {
        standIn.start(change)
        savedSession("luis", "luis-clave-2026")
        return launch(intent)
    }

    /**
     * Neither scrolls nor waits, so the node must already be composed and unique.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Scrolls the page's list to the text, once a load has brought it. */
    private fun scrollTo(text: String) = compose.waitUntil(20_000) {
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** Scrolls the page's list to the text and taps it. */
    private fun tap(text: String) = scrollTo(text).also { click(text) }

    /**
     * Reads Robolectric's record of the alarms scheduled on the application's AlarmManager.
     */
    private fun alarms() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(AlarmManager::class.java)).scheduledAlarms.size

    @Test
    fun theHomeShowsTheCardsTheMenuRowsAndTheCount() {
        open()
        waitFor("Horas de prácticas y incentivos")
        // 36 base hours and the finished 90-minute massage, whose commission is the one earned.
        listOf("37.5 h", "Comisiones ganadas", "1 servicios terminados").forEach { waitFor(it) }
        scrollTo("Servicios activos")
        // The tab and the services row both count the one service not yet finished.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("1")).fetchSemanticsNodes().size == 2 }
        scrollTo("Revisar comprobante y firmar")
        scrollTo("Sin documentos de pago firmados.")
    }

    @Test
    fun aServiceStartsShowsItsDetailRunsFullScreenAndFinishesWithItsAlert() {
        open()
        waitFor("Horas de prácticas y incentivos")
        tap("Servicios activos")
        waitFor("Ver detalle")
        // Several services show Ver detalle; the first one is opened.
        compose.onAllNodesWithText("Ver detalle")[0].performClick()
        waitFor("Carla Gomez")
        click("Cerrar")
        click("Iniciar")
        // A countdown text containing 59: shows the running timer, and exactly one alarm must be
        // scheduled for it.
        waitFor("59:", substring = true)
        assertEquals(1, alarms())
        click("Terminar")
        // The dialog's confirm button shares the Terminar text with the screen's button, so it is
        // matched inside the dialog.
        compose.onNode(hasText("Terminar") and hasAnyAncestor(isDialog())).performClick()
        // Back on the list, the first service is finished and none can start again.
        waitFor("Ver detalle")
        compose.onAllNodesWithText("Terminado")[0].assertExists()
        compose.onNodeWithText("Iniciar").assertDoesNotExist()
        // Finishing leaves no scheduled alarm.
        assertEquals(0, alarms())
    }

    @Test
    fun theCalendarGoesByMonthAndOpensADaysDetail() {
        val month = YearMonth.now(ZoneId.of("America/Bogota"))
        // Moves the first assignment to day 15 of the current month in the Bogota zone, so the
        // calendar opening on this month has an entry on the 15th.
        open({ it.getJSONArray("assignments").getJSONObject(0).put("startsAt", "${month.atDay(15)}T10:00:00") })
        // Formats a month as the Spanish month name and year with its first letter capitalised,
        // matching the calendar header.
        val label = { value: YearMonth -> value.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.forLanguageTag("es-CO"))).replaceFirstChar { it.uppercase() } }
        waitFor("Horas de prácticas y incentivos")
        tap("Calendario")
        waitFor(label(month))
        // Waits for an enabled node with the text 15 before tapping, since the tap needs the
        // active day cell.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("15") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("15")
        waitFor("Limpieza facial")
        waitFor("Carla Gomez")
        tap("Volver")
        compose.onNodeWithContentDescription("Mes siguiente").performClick()
        waitFor(label(month.plusMonths(1)))
    }

    @Test
    fun aPeriodIsSignedWithTheDrawnSignature() {
        open()
        waitFor("Horas de prácticas y incentivos")
        tap("Revisar comprobante y firmar")
        waitFor("Servicios incluidos")
        tap("Firmar documento")
        compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Firma"))
        // A swipe across the Firma canvas draws one stroke.
        val draw = { compose.onNodeWithContentDescription("Firma").performTouchInput { swipe(Offset(20f, 20f), Offset(200f, 90f)) } }
        draw()
        tap("Limpiar antes de guardar")
        // After clearing, saving stays disabled until a new stroke is drawn.
        compose.onNodeWithText("Guardar firma definitivamente").assertIsNotEnabled()
        draw()
        tap("Guardar firma definitivamente")
        waitFor("Firma digital guardada.")
        waitFor("Documento firmado")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Horas de prácticas y incentivos")
        // Back on the home screen, no closed period is pending and the signed document shows its
        // signed-on line.
        scrollTo("No hay períodos cerrados pendientes")
        scrollTo("Firmado el")
    }

    @Test
    fun notificationsOpenTheirPages() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Each launch carries one extra: an assignment id as a string, an invitation id as an Int,
        // or a calendar flag. Each scenario is closed before the next launch, so only one activity
        // runs at a time.
        val first = open(intent = Intent(context, MainActivity::class.java).putExtra("provider_assignment_id", "41"))
        waitFor("Carla Gomez")
        first.close()
        val second = launch(Intent(context, MainActivity::class.java).putExtra("provider_invitation_id", 42))
        waitFor("Elena Ruiz")
        second.close()
        launch(Intent(context, MainActivity::class.java).putExtra("provider_calendar", true))
        waitFor("Disponibilidad para prestación profesional")
    }
}
