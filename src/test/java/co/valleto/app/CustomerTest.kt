package co.valleto.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The customer panel and the chat's business tools ([E]), driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CustomerTest : AppTest() {
    private fun signedIn(change: (JSONObject) -> Unit = {}) = standIn.start(change).also { savedSession() }.let { it to launch() }

    private fun show(text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess }

    private fun tap(text: String) { show(text); compose.onAllNodes(hasText(text)).onFirst().performClick() }

    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun panel(chat: String) {
        waitFor("WhatsApp"); compose.onNode(hasText("WhatsApp")).performClick()
        waitFor(chat); compose.onNode(hasText(chat)).performClick()
        compose.onNodeWithContentDescription("Panel del cliente").performClick()
    }

    @Test
    fun theChatOpensTheCustomerPanelWithItsTabsCountsAndPagedRecords() {
        signedIn()
        panel("Carla Gomez")
        waitFor("carla.gomez@correo.co")
        show("Bonos")
        listOf("POS" to "6", "Reservas" to "2", "Bonos" to "2").forEach { (tab, n) -> compose.waitUntil(10_000) { compose.onAllNodes(hasText(tab) and hasText(n)).fetchSemanticsNodes().size == 1 } }
        show("POS-1006 - Pagado")
        show("POS-1002 - Pagado")
        gone("POS-1001 - Pagado")
        tap("Cargar anteriores")
        show("POS-1001 - Pagado")
        gone("Cargar anteriores")
        tap("Bonos")
        show("BONO-7788 - Activo")
        show("BONO-5521 - Redimido")
        compose.onNodeWithContentDescription("Cerrar panel").performClick()
        waitFor("Mensaje")
    }
}
