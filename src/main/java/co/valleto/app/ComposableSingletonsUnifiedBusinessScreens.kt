/*
 * Keeps fixed button contents and list items as lambdas held in one object, so each is built once
 * and every use refers to the same instance. Button contents run in a RowScope and list items in a
 * LazyItemScope; none reads state, so what they show depends only on their constant Spanish text.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composable lambdas shared by the unified business screens.
internal object ComposableSingletonsUnifiedBusinessScreens {
    /**
     * The icon's content description is null, so screen readers announce only the text label
     * beside it.
     */
    val backButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ArrowBack, null)
        Text("Volver")
    }

    /**
     * It has no progress argument, so the bar is indeterminate and spans the item's full width.
     */
    val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * The message for when Instagram has neither responses nor plans is handed to Empty as its
     * only argument.
     */
    val emptyInstagramItem: @Composable LazyItemScope.() -> Unit = {
        Empty("No hay respuestas o planes disponibles para Instagram.")
    }

    /**
     * As with the back button, the icon has no description and the label carries the meaning.
     */
    val sendAvailabilityButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Send, null)
        Text("Enviar disponibilidad")
    }

    val changeServiceText: @Composable RowScope.() -> Unit = {
        Text("Cambiar servicio")
    }

    val checkButtonText: @Composable RowScope.() -> Unit = {
        Text("Consultar")
    }
}
