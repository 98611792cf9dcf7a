/*
 * Holds ready-made composable lambdas for the app's Spanish-language icons, field labels and
 * button contents. Each one is built once as a field of a singleton object, so every caller gets
 * the same lambda instance rather than a new one per composition. The plain lambdas fit icon and
 * label slots, while the RowScope ones fit slots that lay out their children in a row, such as
 * button content.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsMainActivityKt {
    /**
     * Accessibility services read the string here as the content description; icons given null are
     * treated as decorative.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
    }

    internal val phoneTabIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Call, null)
    }

    internal val closeNoticeIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Close, "Cerrar aviso")
    }

    /**
     * The 8 dp start padding on the text keeps it apart from the icon placed before it in the row.
     */
    internal val updateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.OpenInNew, null)
        Text("Actualizar", Modifier.padding(start = 8.dp))
    }

    internal val usernameLabel: @Composable (() -> Unit) = {
        Text("Usuario")
    }

    internal val passwordLabel: @Composable (() -> Unit) = {
        Text("Clave")
    }

    internal val biometricLoginButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Fingerprint, null)
        Text("Ingresar con biometria", Modifier.padding(start = 8.dp))
    }

    internal val loginButtonContent: @Composable RowScope.() -> Unit = {
        Text("Ingresar")
    }

    internal val privacyButtonContent: @Composable RowScope.() -> Unit = {
        Text("Privacidad")
    }

    internal val supportButtonContent: @Composable RowScope.() -> Unit = {
        Text("Soporte")
    }

    internal val closeErrorIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Close, "Cerrar error")
    }

    internal val arrowRightIcon: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
    }

    /**
     * Only text is placed in this row, with no icon before it, so no padding is applied.
     */
    internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Text("Confirmar")
    }

    internal val backButtonContent: @Composable RowScope.() -> Unit = {
        Text("Volver")
    }
}
