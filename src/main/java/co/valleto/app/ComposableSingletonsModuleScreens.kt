/*
 * Reusable Compose content lambdas, kept as top-level internal vals, that screens hand to slots
 * such as titles, icons, field labels, button contents and lazy list items. The receiver type of
 * each lambda decides where it fits. Plain ones suit slot parameters of type () -> Unit, RowScope
 * ones suit button content and LazyItemScope ones suit lazy list item blocks. Each lambda is built
 * once as a property, so the same instance is passed on every recomposition. None takes parameters
 * or reads any state besides MaterialTheme, so every string is fixed Spanish copy.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.NotificationAdd
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tinted with colorScheme.error, the same tint updateAvailableIcon uses, so both follow the active
 * theme's error color.
 */
internal val updateAvailableTitle: @Composable () -> Unit = @Composable {
    Text(
        text = "Nueva version disponible",
        color = MaterialTheme.colorScheme.error
    )
}

/**
 * With a null contentDescription, screen readers treat the icon as decorative.
 */
internal val updateAvailableIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.SystemUpdate,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}

internal val openInNewIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.OpenInNew,
        contentDescription = null
    )
}

/**
 * This is the only icon here with a contentDescription, so screen readers announce it. The other
 * icons pass null.
 */
internal val refreshIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Actualizar"
    )
}

/**
 * The LazyItemScope receiver means it can only be invoked inside a lazy list item block.
 * fillMaxWidth stretches the bar across the item's width.
 */
internal val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = @Composable {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * The RowScope receiver matches a button's content slot. loadMoreDirectoryButtonContent at the end
 * shows the same text as a separate instance.
 */
internal val loadMoreButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Cargar mas"
    )
}

/**
 * The icon comes first and the text follows in the button's row. The text's 8.dp start padding is
 * the only gap between them. The other icon-and-text buttons below repeat this pattern.
 */
internal val disableBiometricButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Fingerprint,
        contentDescription = null
    )
    Text(
        text = "Desactivar biometria",
        modifier = Modifier
            .padding(start = 8.dp)
    )
}

/**
 * Differs from disableBiometricButtonContent only in its text, so a caller chooses which of the
 * two to pass.
 */
internal val enableBiometricButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Fingerprint,
        contentDescription = null
    )
    Text(
        text = "Activar biometria",
        modifier = Modifier
            .padding(start = 8.dp)
    )
}

internal val siteNotificationsTitleItem: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionTitle(
        text = "Notificaciones por sede"
    )
}

/**
 * Emits a progress bar and a small caption as two sibling nodes, with no container wrapping them.
 */
internal val loadingSettingsItem: @Composable LazyItemScope.() -> Unit = @Composable {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth()
    )
    Text(
        text = "Cargando ajustes",
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Same shape as loadingSettingsItem with a different caption, so a visual change to one usually
 * needs repeating in the other.
 */
internal val savingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth()
    )
    Text(
        text = "Guardando",
        style = MaterialTheme.typography.bodySmall
    )
}

internal val retryButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Reintentar"
    )
}

internal val allowNotificationsButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.NotificationsActive,
        contentDescription = null
    )
    Text(
        text = "Permitir notificaciones",
        modifier = Modifier
            .padding(start = 8.dp)
    )
}

internal val notificationSettingsButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = null
    )
    Text(
        text = "Ajustes de notificaciones",
        modifier = Modifier
            .padding(start = 8.dp)
    )
}

internal val updateRegistrationButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Sync,
        contentDescription = null
    )
    Text(
        text = "Actualizar registro",
        modifier = Modifier
            .padding(start = 8.dp)
    )
}

internal val testNotificationButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.NotificationAdd,
        contentDescription = null
    )
    Text(
        text = "Probar notificacion",
        modifier = Modifier
            .padding(start = 8.dp)
    )
}

/**
 * The version text is a literal, so it changes only when this string is edited.
 */
internal val infoSectionItem: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionTitle(
        text = "Informacion"
    )
    Text(
        text = "Acme Android 1.0.22",
        style = MaterialTheme.typography.bodyMedium
    )
}

internal val logoutButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Cerrar sesion"
    )
}

internal val continueButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Continuar"
    )
}

/**
 * A label only; any behaviour comes from the onClick of the button that hosts it.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Cancelar"
    )
}

internal val enableBiometricDialogTitle: @Composable () -> Unit = @Composable {
    Text(
        text = "Activar acceso biometrico"
    )
}

internal val usernameLabel: @Composable () -> Unit = @Composable {
    Text(
        text = "Usuario"
    )
}

internal val passwordLabel: @Composable () -> Unit = @Composable {
    Text(
        text = "Clave"
    )
}

/**
 * Uses onSurfaceVariant with bodyMedium, unlike updateAvailableTitle, which takes the error color.
 */
internal val directoryHeaderItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = "Directorio de extensiones Acme",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

internal val searchLabel: @Composable () -> Unit = @Composable {
    Text(
        text = "Nombre o extension"
    )
}

internal val personIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Person,
        contentDescription = null
    )
}

internal val directoryLoadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Unlike the other icon-and-text buttons, the text here has no start padding, so it sits directly
 * against the icon.
 */
internal val applyFiltersButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.FilterList,
        contentDescription = null
    )
    Text(
        text = "Aplicar filtros"
    )
}

/**
 * All five steps are one literal split by \n, so they render as lines of a single Text. Adding or
 * removing a step means renumbering by hand inside the string.
 */
internal val enrollmentInstructionsItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = "1. Verifica la ubicacion y el empleado.\n2. El empleado debe estar junto al lector.\n3. Inicia el registro y sigue las luces del lector.\n4. Coloca el mismo dedo dos veces.\n5. Espera la confirmacion. Una huella anterior sera renovada.",
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Its text matches loadMoreButtonContent, but it is a distinct val, so editing one leaves the
 * other unchanged.
 */
internal val loadMoreDirectoryButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Cargar mas"
    )
}
