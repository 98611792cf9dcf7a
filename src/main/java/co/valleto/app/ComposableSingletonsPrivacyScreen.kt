/*
 * Four fixed composable lambdas fill the content slot of the privacy screen's buttons. Each one
 * pairs a Material filled icon with a Spanish text label. They are stored as vals on an object, so
 * each lambda is built once and the same instance is reused wherever it is passed. None of them
 * holds state or depends on call order.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Button contents shared by the privacy screen.
object ComposableSingletonsPrivacyScreen {
    /**
     * The RowScope receiver lets this be passed directly as a button's row content. The null
     * contentDescription marks the icon as decorative, so accessibility services read only the
     * label. The 8.dp start padding keeps the text apart from the icon.
     */
    internal val viewPolicyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null
        )
        Text(
            text = "Ver politica de privacidad",
            modifier = Modifier.padding(
                start = 8.dp
            )
        )
    }

    /**
     * Follows the same icon, padded-label layout, using the LocationOff icon.
     */
    internal val stopSharingButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.LocationOff,
            contentDescription = null
        )
        Text(
            text = "Dejar de compartir",
            modifier = Modifier.padding(
                start = 8.dp
            )
        )
    }

    /**
     * Follows the same layout with the MyLocation icon, so the three location buttons keep
     * matching spacing.
     */
    internal val acceptAndShareButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.MyLocation,
            contentDescription = null
        )
        Text(
            text = "Aceptar y compartir ubicacion",
            modifier = Modifier.padding(
                start = 8.dp
            )
        )
    }

    /**
     * Follows the same layout with the Refresh icon.
     */
    internal val refreshNowButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null
        )
        Text(
            text = "Actualizar ahora",
            modifier = Modifier.padding(
                start = 8.dp
            )
        )
    }
}
