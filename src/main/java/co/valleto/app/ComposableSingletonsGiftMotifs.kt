/*
 * Holds fixed Compose content lambdas for the motifs screens, kept as top-level values so each is
 * built once and reused. Those on LazyItemScope fill a lazy-list item slot, while those on
 * RowScope fit row-scoped slots such as a Material button's content, pairing an optional leading
 * icon with a Spanish label.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Without a progress argument the bar animates indeterminately, and fillMaxWidth stretches it
 * across the list item.
 */
internal val motifsProgressIndicator: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The icon's description is null because the following text already names the action for
 * accessibility services.
 */
internal val motifsRefreshButtonText: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
    )
    Text("Actualizar")
}

internal val motifsPauseButtonText: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Pause,
        contentDescription = null,
    )
    Text("Pausar")
}

internal val motifsContinueButtonText: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.PlayArrow,
        contentDescription = null,
    )
    Text("Continuar envio")
}

internal val motifsCancelRemainingText: @Composable RowScope.() -> Unit = {
    Text("Cancelar mensajes restantes")
}

internal val noMotifsText: @Composable LazyItemScope.() -> Unit = {
    Text("Sin motivos disponibles")
}

internal val motifsCategoriesButtonText: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = null,
    )
    Text("Categorias")
}

internal val motifsCloseButtonText: @Composable RowScope.() -> Unit = {
    Text("Cerrar")
}
