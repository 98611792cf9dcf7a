/*
 * Holds fixed composable lambdas for AgendaScreen as top-level values, so each is built once and
 * the same instance is passed on every recomposition. The receiver type decides where each fits:
 * RowScope values go into a button's content row, LazyItemScope values are list items, and plain
 * ones fill icon or label slots. None takes parameters, so text or icons that depend on state
 * can't live here.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Contenidos composables fijos usados por los botones y elementos de AgendaScreen.
internal val agendaRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text("Reintentar")
}

/**
 * Used as a list item in place of results; the message is passed to Empty unchanged.
 */
internal val selectCityEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Empty("Selecciona una ciudad para consultar la agenda.")
}

internal val todayButtonContent: @Composable RowScope.() -> Unit = {
    Text("Hoy")
}

/**
 * The icon has a content description, unlike the button icons below that pass null, so it is
 * announced on its own when it stands without text.
 */
internal val agendaRefreshIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        "Actualizar",
    )
}

internal val noReservationsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Empty("Sin reservas para esta fecha y estado.")
}

/**
 * The icon passes null because the Text beside it already names the action; the 8 dp start padding
 * keeps the text apart from the icon.
 */
internal val assignProvidersButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Groups,
        null,
    )
    Text(
        modifier = Modifier.padding(start = 8.dp),
        text = "Asignar prestadoras",
    )
}

internal val seeMoreButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.MoreHoriz,
        null,
    )
    Text(
        modifier = Modifier.padding(start = 8.dp),
        text = "Ver mas",
    )
}

/**
 * Renders exactly what agendaRefreshIcon renders, but as a separate value.
 */
internal val agendaDetailRefreshIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        "Actualizar",
    )
}

/**
 * Unlike the two buttons above, no padding separates the icon and the text here, so any space
 * between them comes only from the enclosing row.
 */
internal val saveCabinButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Check,
        null,
    )
    Text("Guardar cabina")
}

internal val stopCabinButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.PowerSettingsNew,
        null,
    )
    Text("Detener cabina")
}

internal val stopAndReleaseCabinButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.ExitToApp,
        null,
    )
    Text("Detener y liberar cabina")
}

/**
 * Takes no RowScope receiver, so it fits a plain composable slot rather than a button's content.
 */
internal val noteLabel: @Composable () -> Unit = {
    Text("Nota")
}

internal val saveNoteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.EditNote,
        null,
    )
    Text("Guardar nota")
}
