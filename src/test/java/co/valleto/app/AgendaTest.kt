package co.valleto.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The agenda's jobs, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class AgendaTest : AppTest() {
    /** Dates the seeded reservations today, opens the agenda from the menu on [day] and picks Bogota. */
    private fun openAgenda(day: String = agendaToday(), change: (JSONObject) -> Unit = {}) {
        standIn.start { seed ->
            seed.put("agendaToday", day)
            seed.getJSONArray("agendaReservations").let { a -> List(a.length()) { a.getJSONObject(it) } }.forEach { row ->
                listOf("startsAt", "endsAt").forEach { row.put(it, agendaToday() + row.getString(it).drop(10)) }
            }
            change(seed)
        }
        savedSession()
        launch()
        waitFor("Menu")
        compose.onNodeWithText("Menu").performClick()
        waitFor("Agenda")
        compose.onNodeWithText("Agenda").performClick()
        waitFor("Ciudad: Seleccionar ciudad")
        compose.onNodeWithText("Selecciona una ciudad para consultar la agenda.").assertExists()
        compose.onNodeWithText("Ciudad: Seleccionar ciudad").performClick()
        compose.onNodeWithText("Bogota").performClick()
    }

    private fun tap(text: String, index: Int = 0) {
        waitFor(text)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onAllNodesWithText(text)[index].performClick()
    }

    @Test
    fun theAgendaLoadsCitiesAndTodayFiltersItsRowsAndReloadsEvery30Seconds() {
        openAgenda(day = "2026-01-01")
        waitFor("Sin reservas para esta fecha y estado.")
        compose.onNodeWithText("Hoy").performClick()
        waitFor("Carla Gomez")
        compose.onNodeWithText("2 reservas").assertExists()
        compose.onNodeWithContentDescription("Prestadas").performClick()
        waitFor("1 reservas")
        compose.onNodeWithText("Carla Gomez").assertDoesNotExist()
        runBlocking { Api(vault).mutate("agenda_notes", obj("recordID" to 902, "revision" to "1", "notes" to "Llega tarde")) }
        compose.mainClock.advanceTimeBy(30_000)
        waitFor("Llega tarde")
    }

    @Test
    fun aCabinIsActivatedAfterConfirming() {
        openAgenda()
        tap("Activar cabina")
        waitFor("Activar Cabina Azul")
        compose.onNodeWithText("Confirmar").performClick()
        waitFor("Cabina activada.")
        waitFor("Cabina activada")
    }

    @Test
    fun providersAreAssignedWithinTheRequiredCountFromTheAgenda() {
        openAgenda()
        tap("Asignar prestadoras")
        waitFor("Seleccionadas: 1 de 2", substring = true)
        compose.onNodeWithText("Guardar asignacion").assertIsNotEnabled()
        compose.onNodeWithText("Marta Diaz").performClick()
        waitFor("Seleccionadas: 2 de 2", substring = true)
        compose.onNodeWithText("Guardar asignacion").performClick()
        compose.onNodeWithText("Confirmar").performClick()
        waitFor("Asignacion guardada.")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("2 de 2 prestadoras asignadas")
    }

    @Test
    fun theDetailChangesStopsAndReleasesTheCabinAndSavesTheNotes() {
        openAgenda { it.getJSONArray("agendaReservations").getJSONObject(0).put("cabinActive", true) }
        tap("Ver mas")
        waitFor("Reserva #901")
        compose.onNodeWithText("Luis Mora").assertExists()
        tap("Detener y liberar cabina")
        compose.onNodeWithText("Confirmar").performClick()
        waitFor("Cabina detenida y liberada.")
        tap("Cambiar cabina: Sin cabina")
        compose.onNodeWithText("Cabina Verde").performClick()
        tap("Guardar cabina")
        compose.onNodeWithText("Confirmar").performClick()
        waitFor("Cabina actualizada.")
        compose.onNodeWithText("Nota").performTextReplacement("Cliente nueva")
        tap("Guardar nota")
        waitFor("Nota guardada.")
    }
}
