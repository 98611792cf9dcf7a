/*
 * Holds the fixed Spanish-language pieces of the chat screen (labels, icons, tab titles, list
 * headers and button contents) as top-level composable lambdas for other composables to pass into
 * slot parameters. Each val is initialized once, so every caller receives the same lambda instance
 * instead of a new one on each recomposition. Lambdas with a RowScope receiver fit row-based
 * button content, those with a LazyItemScope receiver fit lazy-list item blocks, and the plain
 * ones fit slots that take no receiver.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val searchText: @Composable () -> Unit = { Text("Buscar") }

/**
 * A null content description leaves this icon unannounced to accessibility services, so any spoken
 * label must come from elsewhere.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }

internal val activeTab: @Composable () -> Unit = { Text("Activos") }

internal val archivedTab: @Composable () -> Unit = { Text("Archivados") }

/**
 * The RowScope receiver places the icon and the text side by side in the button's row.
 */
internal val chatSearchButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Search, null)
    Text("Buscar")
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy-list item's content.
 */
internal val peersHeader: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Compañeras PDS y practicantes")
}

internal val othersHeader: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Otros contactos")
}

internal val emptyConversations: @Composable LazyItemScope.() -> Unit = {
    Empty("No hay conversaciones para este filtro.")
}

internal val archiveIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Archive, "Archivar")
}

internal val previousMessagesButtonText: @Composable RowScope.() -> Unit = {
    Text("Mensajes anteriores")
}

internal val confirmReadText: @Composable RowScope.() -> Unit = {
    Text("Confirmar lectura")
}

/**
 * This shares the Close icon with removeAttachmentIcon, and only the content description tells the
 * two apart for accessibility.
 */
internal val removeReplyIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Quitar respuesta")
}

internal val removeAttachmentIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Quitar adjunto")
}

internal val photosText: @Composable () -> Unit = { Text("Fotos") }

internal val photoIcon: @Composable () -> Unit = { Icon(Icons.Default.Photo, null) }

internal val filesText: @Composable () -> Unit = { Text("Archivos") }

internal val folderIcon: @Composable () -> Unit = { Icon(Icons.Default.Folder, null) }

internal val messageText: @Composable () -> Unit = { Text("Mensaje") }

/**
 * The tint comes from the theme's primary color, so the icon follows the active color scheme.
 */
internal val sendIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, "Enviar", tint = MaterialTheme.colorScheme.primary)
}

internal val closeButtonText: @Composable RowScope.() -> Unit = { Text("Cerrar") }

internal val openFileIcon: @Composable () -> Unit = {
    Icon(Icons.Default.OpenInNew, "Abrir archivo")
}

internal val downloadFileIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Download, "Descargar archivo")
}

internal val receivedVoucherIcon: @Composable () -> Unit = {
    Icon(Icons.Default.QrCodeScanner, "Consultar bono recibido")
}

/**
 * The tint is hard-coded white, so unlike sendIcon it does not change with the color scheme.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Cerrar", tint = Color.White)
}
