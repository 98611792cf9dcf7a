/*
 * Exercises the gallery screen opened from the Menu tab: thumbnails, trash, branch switching,
 * upload, ordering and per-image actions. openGallery starts the server, stores a session,
 * launches and keeps the Activity so a picker result can be answered through its shadow;
 * showGallery reopens the gallery after going back. move clicks the arrow in a given image's row,
 * top compares vertical positions to check order, tab targets the selectable tab rather than
 * another node with the same text, and tapInDialog clicks a dialog button and waits for the dialog
 * to close.
 */
package co.valleto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gallery's jobs, driven through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest : AppTest() {
    /**
     * Set by openGallery, so tests that use it call openGallery first.
     */
    private lateinit var activity: Activity

    private fun openGallery() {
        standIn.start()
        savedSession()
        launch().onActivity { activity = it }
        waitFor("Menu")
        compose.onNodeWithText("Menu").performClick()
        showGallery()
    }

    /** Opens the gallery from the menu. */
    private fun showGallery() {
        // Galeria may lie below the menu's fold. The scroll is retried until the list has it,
        // since it throws while the node is not there.
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Galeria")) }.isSuccess }
        compose.onNodeWithText("Galeria").performClick()
        waitFor("Fachada")
    }

    /**
     * Every row has Subir and Bajar arrows; requiring a parent with the caption picks the one for
     * that image.
     */
    private fun move(direction: String, caption: String) = compose.onNode(hasContentDescription(direction) and hasParent(hasText(caption))).performClick()

    /**
     * A smaller boundsInRoot.top means higher on screen, so comparing two captions gives their
     * order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun tab(text: String) = compose.onNode(hasText(text) and isSelectable())

    private fun tapInDialog(text: String) {
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aBranchShowsItsGalleryWithThumbnailsAndItsTrash() {
        openGallery()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Fachada de la sede")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Recepcion").assertExists()
        // A trashed image shows only under the Papelera tab.
        compose.onNodeWithText("Cabina antigua").assertDoesNotExist()
        tab("Papelera").performClick()
        waitFor("Cabina antigua")
        compose.onNodeWithText("Fachada").assertDoesNotExist()
        compose.onNodeWithText("Sede: Centro").performClick()
        compose.onNodeWithText("Norte").performClick()
        // The other branch's trash is empty, which checks that the branch switch reloads the
        // lists.
        waitFor("La papelera esta vacia.")
        tab("Galeria").performClick()
        waitFor("Sede Norte")
    }

    @Test
    fun aPickedImageIsUploadedInPartsAndShowsAsAHiddenImage() {
        openGallery()
        // 1,500,000 bytes cycling through 0 to 250, so the file is large and not uniform.
        val file = File.createTempFile("foto", ".jpg").apply { writeBytes(ByteArray(1_500_000) { (it % 251).toByte() }) }
        compose.onNodeWithContentDescription("Subir foto o video").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Answers the picker the activity just started with RESULT_OK and a file URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("Archivo recibido. S4 lo esta preparando como borrador.")
        // The uploaded item appears with the archivo label and the Oculta state in the same node.
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("archivo") and hasText("Oculta")) }.isSuccess }
    }

    @Test
    fun imagesMoveUpAndDownAndTheSavedOrderStays() {
        openGallery()
        assertTrue(top("Fachada") < top("Recepcion"))
        move("Bajar", "Fachada")
        assertTrue(top("Recepcion") < top("Fachada"))
        move("Subir", "Fachada")
        assertTrue(top("Fachada") < top("Recepcion"))
        move("Bajar", "Fachada")
        compose.onNodeWithText("Guardar orden").performClick()
        // The save button only shows while the order has unsaved changes, so its absence marks the
        // save as done.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Guardar orden")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Volver").performClick()
        showGallery()
        // Reopening the gallery reloads it from the server, so the saved order is read back rather
        // than kept in memory.
        assertTrue(top("Recepcion") < top("Fachada"))
    }

    @Test
    fun anImageIsCaptionedPublishedTrashedAndRestored() {
        openGallery()
        compose.onNodeWithText("Recepcion").performClick()
        // The caption field inside the dialog is matched through its dialog ancestor, because the
        // list behind the dialog shows the same caption.
        compose.onNode(hasText("Recepcion") and hasAnyAncestor(isDialog())).performTextReplacement("Recepcion nueva")
        tapInDialog("Guardar")
        waitFor("Recepcion nueva")
        compose.onNodeWithText("Recepcion nueva").performClick()
        compose.onNode(hasText("Recepcion con sillas") and hasAnyAncestor(isDialog())).assertExists()
        tapInDialog("Publicar")
        // Two Publicada labels count this image together with one already published in the seed.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Publicada")).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Recepcion nueva").performClick()
        tapInDialog("Papelera")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Recepcion nueva")).fetchSemanticsNodes().isEmpty() }
        tab("Papelera").performClick()
        waitFor("Recepcion nueva")
        compose.onNodeWithText("Recepcion nueva").performClick()
        tapInDialog("Restaurar")
        // Restoring removes the image from the trash list; it then shows again under Galeria.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Recepcion nueva")).fetchSemanticsNodes().isEmpty() }
        tab("Galeria").performClick()
        waitFor("Recepcion nueva")
    }
}
