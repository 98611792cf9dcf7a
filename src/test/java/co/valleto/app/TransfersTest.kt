package co.valleto.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transfers' jobs, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TransfersTest : AppTest() {
    /**
     * Waits for Orden #34 so every test starts on the loaded page, and returns the scenario from
     * launch for tests that need the activity.
     */
    private fun openTransfers() = standIn.start().let { savedSession(); launch() }.also {
        waitFor("Menu")
        compose.onNodeWithText("Menu").performClick()
        tap("Billetera Centro")
        waitFor("Orden #34")
    }

    /** Waits until the screen's list, scrolled, shows text. */
    private fun seen(text: String) = compose.waitUntil(20_000) {
        // performScrollToNode fails while the text is not in the list, so the wait polls until it
        // shows or the 20 seconds run out.
        runCatching { compose.onNode(hasScrollAction() and !hasAnyAncestor(isDialog())).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun tap(text: String) {
        seen(text)
        // Leaving dialog nodes out keeps a page tap from hitting a dialog button with the same
        // text.
        compose.onNode(hasText(text, substring = true) and !hasAnyAncestor(isDialog())).performClick()
    }

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test
    fun homeShowsThePendingOrdersAndTheRecentActivity() {
        openTransfers()
        listOf("Nueva orden de pago", "Historial completo", "Actualizar").forEach { compose.onNodeWithText(it).assertExists() }
        seen("Actividad reciente")
        seen("Orden #33")
        tap("Actualizar")
        seen("Orden #32")
    }

    @Test
    fun historyFiltersADateRangeAndLoadsMore() {
        openTransfers()
        tap("Historial completo")
        seen("Orden #32")
        // Orden #31 lies beyond the first history page, sized by the seed's boldPageSize (20 when
        // absent), until Cargar mas asks for orders older than the last one shown.
        compose.onNodeWithText("Orden #31").assertDoesNotExist()
        tap("Cargar mas")
        seen("Orden #31")
        tap("Estado: Todas")
        // Rechazadas is in the filter's popup, so it is clicked directly and not through the
        // page-only tap.
        compose.onNodeWithText("Rechazadas").performClick()
        tap("Consultar")
        // Waits for Orden #34, a pending order, to leave before looking for the rejected #32.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Orden #34")).fetchSemanticsNodes().isEmpty() }
        seen("Orden #32")
        compose.onNodeWithText("Cargar mas").assertDoesNotExist()
    }

    @Test
    fun aNewOrderOfLinkedAndUnlinkedRecipientsIsCreatedAndOpened() {
        openTransfers()
        tap("Nueva orden de pago")
        tap("Agregar destinatario")
        type("Nombre o ID", "Ivan")
        compose.onNodeWithText("Buscar empleado").performClick()
        waitFor("Ivan Soto")
        compose.onNode(hasText("Ivan Soto") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Vinculado a Ivan Soto")
        type("Valor en pesos, sin separadores", "70000")
        compose.onNode(hasText("Cerrar") and hasAnyAncestor(isDialog())).performClick()
        tap("Agregar destinatario")
        type("Nombre o ID", "201")
        compose.onNodeWithText("Buscar empleado").performClick()
        waitFor("Marta Gil")
        compose.onNode(hasText("Marta Gil") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Quitar vinculo").performClick()
        type("Valor en pesos, sin separadores", "25000")
        type("Telefono con indicativo", "573001112233")
        compose.onNode(hasText("Cerrar") and hasAnyAncestor(isDialog())).performClick()
        seen("Davivienda - 0550123456")
        tap("Crear orden de pago")
        waitFor("Orden #35")
        seen("Llave 3001234567")
        seen("Davivienda - 0550123456")
        seen("Aprobar y enviar")
    }

    @Test
    fun anOrderShowsItsTotalsIsApprovedWithItsManifestAndItsReceiptIsViewed() {
        val scenario = openTransfers()
        tap("Orden #34")
        seen("Lina Paz")
        // The expected total is built with money rather than typed, so it matches the app's own
        // number format.
        seen(money(125000.0))
        seen("2 destinatario(s)")
        tap("Aprobar y enviar")
        waitFor("La solicitud de envio quedo registrada.")
        seen("Enviada")
        seen("2 destinatario(s)")
        seen("Ver comprobante")
        // Approval gives every recipient a receipt, so several buttons show and the first is
        // taken.
        compose.onAllNodes(hasText("Ver comprobante"))[0].performClick()
        viewed(scenario, "comprobante-304.pdf")
    }

    @Test
    fun anOrderIsLeftPendingOrRejectedWithAReason() {
        openTransfers()
        tap("Orden #34")
        tap("Dejar pendiente")
        // Leaving the order pending returns home without deciding, so it can still be rejected
        // below.
        waitFor("Nueva orden de pago")
        tap("Orden #34")
        tap("Rechazar orden")
        // The reason field sits in the rejection dialog, hence the dialog-scoped matcher.
        compose.onNode(hasText("Motivo opcional") and hasAnyAncestor(isDialog())).performTextInput("Cuenta equivocada")
        compose.onNode(hasText("Rechazar") and hasAnyAncestor(isDialog())).performClick()
        waitFor("La orden fue rechazada.")
        seen("Motivo: Cuenta equivocada")
        compose.onNodeWithText("Aprobar y enviar").assertDoesNotExist()
    }
}
