/*
 * Provides ready-made composable lambdas that mail screens pass as slot content: list items,
 * icons, button bodies and field labels, each with fixed Spanish text. Every value is a val, so it
 * is built once, the first time the object is used. Callers then share the same lambda instance on
 * every recomposition instead of creating a new one. The receiver type of each lambda decides
 * where it fits: LazyItemScope for lazy-list items, BoxScope for box slots, RowScope for button
 * content, and no receiver for plain slots such as labels and icons.
 */
package co.valleto.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ReplyAll
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMailScreens {
    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy-list item body; the text
     * tells the user no mail accounts are assigned to them.
     */
    internal val noAccountsItem: @Composable (LazyItemScope.() -> Unit) = { Empty("No tienes cuentas de correo asignadas.") }
    /**
     * The tint reads colorScheme.primary during composition, so it follows the active theme; the
     * null contentDescription leaves the icon unannounced by accessibility services.
     */
    internal val emailIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Email, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
    /**
     * Uses the same icon as badgeChevron but is a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val chevronIcon: @Composable (BoxScope.() -> Unit) = { Icon(Icons.Default.ChevronRight, null) }
    /**
     * The RowScope receiver places the icon and text side by side inside the button; the 7dp start
     * padding keeps the label off the icon.
     */
    internal val composeButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Edit, null)
        Text("Redactar", modifier = Modifier.padding(start = 7.dp))
    }
    /**
     * Unlike the decorative icons here, this one carries a contentDescription, so screen readers
     * announce it as "Crear carpeta".
     */
    internal val createFolderIcon: @Composable () -> Unit = { Icon(Icons.Default.CreateNewFolder, "Crear carpeta") }
    /**
     * No progress value is passed, so the bar runs indeterminately across the full width of the
     * list item.
     */
    internal val progressItem: @Composable (LazyItemScope.() -> Unit) = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
    internal val badgeChevron: @Composable (BoxScope.() -> Unit) = { Icon(Icons.Default.ChevronRight, null) }
    /**
     * createButtonText and cancelButtonText are text-only RowScope bodies for a pair of buttons.
     */
    internal val createButtonText: @Composable (RowScope.() -> Unit) = { Text("Crear") }
    internal val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text("Cancelar") }
    internal val newFolderText: @Composable () -> Unit = { Text("Nueva carpeta") }
    internal val nameText: @Composable () -> Unit = { Text("Nombre") }
    internal val searchPlaceholder: @Composable () -> Unit = { Text("Buscar por remitente, asunto o texto") }
    internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
    /**
     * The description "Limpiar" (clear) is what accessibility services read for this close icon.
     */
    internal val clearIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Limpiar") }
    /**
     * The error colour from the theme marks this bulk delete as destructive, unlike the untinted
     * deleteIcon below.
     */
    internal val deleteSelectedIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Delete, contentDescription = "Eliminar seleccionados", tint = MaterialTheme.colorScheme.error) }
    internal val replyIcon: @Composable () -> Unit = { Icon(Icons.Default.Reply, "Responder") }
    internal val replyAllIcon: @Composable () -> Unit = { Icon(Icons.Default.ReplyAll, "Responder a todos") }
    internal val forwardIcon: @Composable () -> Unit = { Icon(Icons.Default.Forward, "Reenviar") }
    /**
     * The description is written without an accent, so it is read exactly as spelled.
     */
    internal val moreVertIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Mas acciones") }
    internal val starIcon: @Composable () -> Unit = { Icon(Icons.Default.Star, null) }
    internal val markUnreadText: @Composable () -> Unit = { Text("Marcar no leido") }
    internal val markUnreadIcon: @Composable () -> Unit = { Icon(Icons.Default.MarkEmailUnread, null) }
    internal val deleteText: @Composable () -> Unit = { Text("Eliminar") }
    internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, null) }
    /**
     * Uses the same 7dp icon-to-text spacing as composeButtonContent.
     */
    internal val showImagesButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Image, null)
        Text("Mostrar imagenes", modifier = Modifier.padding(start = 7.dp))
    }
    internal val attachmentsSection: @Composable (LazyItemScope.() -> Unit) = { SectionTitle("Adjuntos") }
    internal val toLabel: @Composable () -> Unit = { Text("Para") }
    internal val ccLabel: @Composable () -> Unit = { Text("CC") }
    internal val bccLabel: @Composable () -> Unit = { Text("CCO") }
    internal val subjectLabel: @Composable () -> Unit = { Text("Asunto") }
    internal val messageLabel: @Composable () -> Unit = { Text("Mensaje") }
    /**
     * Unlike the padded buttons above, documentButtonContent and photoButtonContent add no gap
     * between icon and text.
     */
    internal val documentButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.AttachFile, null)
        Text("Documento")
    }
    internal val photoButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.AddPhotoAlternate, null)
        Text("Foto")
    }
    internal val removeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Retirar") }
    /**
     * This button uses 8dp of spacing instead of the 7dp used by the compose and show-images
     * buttons.
     */
    internal val sendButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Send, null)
        Text("Enviar", modifier = Modifier.padding(start = 8.dp))
    }
    /**
     * The label means "clear drawing"; the refresh icon sits in front of it in the row.
     */
    internal val clearDrawingButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Refresh, null)
        Text("Limpiar dibujo")
    }
    internal val signatureTextLabel: @Composable () -> Unit = { Text("Texto de firma") }
    /**
     * Text-only button body with no icon, so no spacing is needed.
     */
    internal val saveSignatureButtonContent: @Composable (RowScope.() -> Unit) = { Text("Guardar firma") }
}
