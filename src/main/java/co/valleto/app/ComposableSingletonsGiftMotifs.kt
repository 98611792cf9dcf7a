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
 * Typed with a LazyItemScope receiver so it can be passed straight to a lazy list item.
 * fillMaxWidth stretches the bar across the whole row.
 */
internal val lambdaProgressIndicator: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Kept as top-level values so every composition reuses the same lambda instance. Icons here get a
 * null contentDescription because the Text beside them already labels the button.
 */
internal val lambdaRefreshButtonText: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
    )
    Text("Actualizar")
}

internal val lambdaPauseButtonText: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Pause,
        contentDescription = null,
    )
    Text("Pausar")
}

internal val lambdaContinueButtonText: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.PlayArrow,
        contentDescription = null,
    )
    Text("Continuar envio")
}

internal val lambdaCancelRemainingText: @Composable RowScope.() -> Unit = {
    Text("Cancelar mensajes restantes")
}

internal val lambdaNoMotifsText: @Composable LazyItemScope.() -> Unit = {
    Text("Sin motivos disponibles")
}

internal val lambdaCategoriesButtonText: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = null,
    )
    Text("Categorias")
}

internal val lambdaCloseButtonText: @Composable RowScope.() -> Unit = {
    Text("Cerrar")
}
