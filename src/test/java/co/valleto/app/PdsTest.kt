/*
 * Drives the PDS administration screens. openPds rewrites the seed so that every assignment and
 * shift is dated today, optionally replaces the first user's pds access flags, and applies any
 * further change. It then saves a session, launches the app and walks Menu then PDS. The scenario
 * field lets model run code on the activity's AppModel, either to push a page the menu does not
 * offer or to read its busy flag. see waits while scrolling, tap clicks the first clickable match,
 * pick opens a select by partial label and chooses an option, and count waits for an exact number
 * of matches.
 */
package co.valleto.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PDS administration's jobs, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PdsTest : AppTest() {
    /**
     * Full location label as shown in the city selects; pick chooses it by exact text.
     */
    private val bogota = "Bogota · Calle 10 # 5-20"
    /**
     * Computed once per test instance from today(). minusMonths clamps the day, so a 31st becomes
     * the last day of a 30-day month.
     */
    private val lastMonth = LocalDate.parse(today()).minusMonths(1).toString()

    /**
     * Assigned only in openPds, so calling model before openPds throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Fetches the AppModel that the activity's ViewModelProvider holds and runs block on the main
     * thread through onActivity. It therefore acts on the same instance the screens read.
     */
    private fun model(block: AppModel.() -> Unit) = scenario.onActivity { ViewModelProvider(it)[AppModel::class.java].block() }

    /** Dates the seeded assignments and shifts today, gives ana [pds] as her flags when set, and opens the PDS menu from the app menu. */
    private fun openPds(pds: JSONObject? = null, change: (JSONObject) -> Unit = {}) {
        standIn.start { seed ->
            listOf("pdsAssignments", "pdsShifts").forEach { key -> seed.getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }.forEach { it.put("date", today()) } }
            // Replaces the whole pds object under the first user's access, so any flag not set in
            // the given object is absent.
            pds?.let { seed.getJSONArray("users").getJSONObject(0).getJSONObject("access").put("pds", it) }
            // change runs after the redating, so rows it adds keep their own dates.
            change(seed)
        }
        savedSession()
        scenario = launch()
        tap("Menu")
        tap("PDS")
    }

    /** Waits for a node, scrolling the page to it. */
    private fun see(node: SemanticsMatcher) = compose.waitUntil(20_000) {
        // A failed scroll is ignored and presence is checked on its own. This way nodes outside
        // the scrollable, such as dialog buttons, are still found once they appear.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(node) }
        compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    }

    private fun see(text: String, substring: Boolean = false) = see(hasText(text, substring))

    private fun tap(node: SemanticsMatcher) {
        see(node)
        // A text can match several clickable nodes; the first one in tree order is clicked.
        compose.onAllNodes(node)[0].performClick()
    }

    /**
     * Requiring a click action skips plain labels that share the text with a button.
     */
    private fun tap(text: String, substring: Boolean = false) = tap(hasText(text, substring) and hasClickAction())

    private fun pick(select: String, option: String) {
        // A select's label shows its current value after a colon, so a substring of the label
        // finds it whatever is chosen.
        tap(select, substring = true)
        tap(option)
    }

    /**
     * Unlike see, this helper does not scroll; it waits until the number of nodes with the text
     * equals n.
     */
    private fun count(text: String, n: Int) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size == n }

    @Test
    fun theMenuListsTheAllowedViewsAndAViewNotAllowedSaysSo() {
        // Only view and fingers are granted, so the calendar entry is hidden. Pushing the calendar
        // page directly through the model then checks that the page itself refuses.
        openPds(obj("view" to true, "fingers" to true))
        see("Asignamientos por ciudad")
        compose.onNodeWithText("Calendario de asistencia").assertDoesNotExist()
        tap("Huellas")
        see("Registrar o renovar huella")
        model { push(Page("pds", "Calendario", obj("kind" to "calendar"))) }
        see("No tienes permiso para esta opcion.")
    }

    @Test
    fun assignmentsByCityFollowTheLocation() {
        openPds()
        tap("Asignamientos por ciudad")
        see("Ana Vela")
        see("Paula Rios")
        pick("Ciudad / ubicacion: Todas mis ciudades", "Medellin · Carrera 43 # 8-10")
        count("Paula Rios", 0)
        see("Ana Vela")
    }

    @Test
    fun assignmentsByPdsListAProvidersAssignmentsAndRemoveOneWithItsReason() {
        openPds()
        tap("Asignamientos por PDS")
        pick("Ciudad / ubicacion", bogota)
        pick("PDS activo", "Paula Rios")
        tap("Quitar de esta PDS")
        see("Corrección por auditoría PDS")
        tap("Eliminar asignamiento")
        see("Eliminado")
    }

    @Test
    fun aCodeShowsItsBookingWhereAPdsIsAssignedAndAnUnpaidAssignmentRemoved() {
        openPds()
        tap("Codigos de asignamiento")
        // Three characters leave Buscar disabled, and the fourth character typed below enables it.
        compose.onNode(hasSetTextAction()).performTextInput("ab1")
        compose.onNode(hasText("Buscar") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("2")
        tap("Buscar")
        pick("PDS: Seleccionar", "Juan Gil")
        tap("Aprobar asignación")
        tap("Confirmar")
        // Waits for two delete icons, one per assignment row, and opens the delete for the second.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Eliminar asignamiento").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithContentDescription("Eliminar asignamiento")[1].performClick()
        // This tap matches the text with a click action, so it hits the confirming button rather
        // than the icon, which carries the text only as a content description.
        tap("Eliminar asignamiento")
        count("Juan Gil", 0)
    }

    @Test
    fun theListKeepsToActiveProvidersUnlessAskedAndARowShowsItsCode() {
        openPds()
        tap("Lista de PDS")
        pick("Ciudad / ubicacion", bogota)
        see("Juan Gil")
        // Inactive providers stay hidden until the toggle is switched on.
        compose.onNodeWithText("Rosa Leal").assertDoesNotExist()
        tap(isToggleable())
        see("Rosa Leal")
        tap("Paula Rios")
        see("P61A")
    }

    @Test
    fun theCalendarMovesByMonthAndAPastDayIsReadOnly() {
        // Adds a shift dated last month. openPds redates every seeded shift before change runs, so
        // this one keeps lastMonth and gives the previous month an entry.
        openPds { it.getJSONArray("pdsShifts").put(obj("branchID" to 1, "providerID" to 62, "date" to lastMonth, "start" to "09:00", "end" to "12:00")) }
        tap("Calendario de asistencia")
        pick("Ciudad / ubicacion", bogota)
        // A calendar cell's text is the date, a newline, then the scheduled names, so this matches
        // a whole cell.
        see("${today()}\nPaula Rios")
        tap(hasContentDescription("Mes anterior"))
        see(YearMonth.from(LocalDate.parse(lastMonth)).toString())
        tap(hasContentDescription("Mes siguiente"))
        see("${today()}\nPaula Rios")
        tap(hasContentDescription("Mes anterior"))
        tap("$lastMonth\nJuan Gil")
        // A past day opens read-only, and its save button must not exist.
        see("Solo lectura para esta fecha")
        compose.onNodeWithText("Guardar programacion").assertDoesNotExist()
    }

    @Test
    fun theDaySchedulePutsAProviderOnWithHisHoursAndSavesIt() {
        openPds()
        tap("Calendario de asistencia")
        pick("Ciudad / ubicacion", bogota)
        tap("${today()}\nPaula Rios")
        see("Juan Gil")
        // Both matchers are tied to one row through a sibling carrying that provider's name: the
        // switch that puts him on, and the end-time field labelled Fin.
        tap(isToggleable() and hasAnySibling(hasText("Juan Gil")))
        compose.onNode(hasSetTextAction() and hasText("Fin") and hasAnySibling(hasText("Juan Gil"))).performTextReplacement("12:00")
        tap("Guardar programacion")
        tap("Confirmar")
        // busy is read on the main thread through model into a captured local. Waiting until it is
        // false ensures the save has finished before leaving the page.
        compose.waitUntil(20_000) { var busy = true; model { busy = this.busy }; !busy }
        compose.onNodeWithContentDescription("Volver").performClick()
        pick("Ciudad / ubicacion", bogota)
        // After reopening, the same cell lists both names separated by a comma.
        see("${today()}\nPaula Rios, Juan Gil")
    }

    @Test
    fun aFingerprintEnrollmentStartsAndOneIsDeletedAfterConfirming() {
        openPds()
        tap("Huellas")
        pick("Ciudad / ubicacion", bogota)
        see("Paula Rios")
        pick("PDS: Seleccionar", "Juan Gil")
        tap("Registrar huella")
        tap("Confirmar")
        see("Juan Gil")
        tap("Eliminar huella")
        tap("Confirmar")
        count("Paula Rios", 0)
    }

    @Test
    fun aNewPdsIsCreatedFromTheFormAndListed() {
        openPds()
        tap("Lista de PDS")
        tap("Nuevo PDS")
        listOf("Nombres" to "Nora", "Apellidos" to "Vega", "Documento" to "52123456", "Telefono con indicativo" to "573001234567")
            .forEach { (label, value) -> see(label); compose.onNodeWithText(label).performTextInput(value) }
        pick("Tipo de documento", "Pasaporte")
        pick("Ciudad / ubicacion", bogota)
        tap("Crear PDS")
        tap("Confirmar")
        see("PDS creado.")
        pick("Ciudad / ubicacion", bogota)
        see("Nora Vega")
    }

    @Test
    fun beneficiariesAreSearchedFromThreeCharacters() {
        openPds()
        tap("Lista de PDS")
        // Two characters keep the search disabled, and the third character typed below enables it.
        compose.onNode(hasSetTextAction()).performTextInput("ca")
        compose.onNode(hasText("Buscar beneficiarios") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("m")
        tap("Buscar beneficiarios")
        see("Camila Torres · 1020304050")
    }
}
