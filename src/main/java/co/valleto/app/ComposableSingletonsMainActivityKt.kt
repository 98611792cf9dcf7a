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

/**
 * Each value is a fixed composable with no captured state, so one shared instance serves every
 * caller and compares equal across recompositions.
 */
object ComposableSingletonsMainActivityKt {
    internal val `lambda$-385758523`: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda$-2129697489`: @Composable (() -> Unit) = {
        Icon(Icons.Default.Call, null)
    }

    internal val `lambda$-1156217818`: @Composable (() -> Unit) = {
        Icon(Icons.Default.Close, "Cerrar aviso")
    }

    /**
     * The 8.dp start padding keeps the label from touching the icon placed before it in the row.
     */
    internal val `lambda$81675614`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.OpenInNew, null)
        Text("Actualizar", Modifier.padding(start = 8.dp))
    }

    internal val `lambda$1575999396`: @Composable (() -> Unit) = {
        Text("Usuario")
    }

    internal val `lambda$-1537768243`: @Composable (() -> Unit) = {
        Text("Clave")
    }

    internal val `lambda$-1995859247`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Fingerprint, null)
        Text("Ingresar con biometria", Modifier.padding(start = 8.dp))
    }

    internal val `lambda$1311121806`: @Composable RowScope.() -> Unit = {
        Text("Ingresar")
    }

    internal val `lambda$-486916419`: @Composable RowScope.() -> Unit = {
        Text("Privacidad")
    }

    internal val `lambda$1492869350`: @Composable RowScope.() -> Unit = {
        Text("Soporte")
    }

    /**
     * The distinct description separates this close control from the notice one for screen
     * readers.
     */
    internal val `lambda$1744259177`: @Composable (() -> Unit) = {
        Icon(Icons.Default.Close, "Cerrar error")
    }

    internal val `lambda$-2103951835`: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
    }

    internal val `lambda$1915839668`: @Composable RowScope.() -> Unit = {
        Text("Confirmar")
    }

    internal val `lambda$1292558066`: @Composable RowScope.() -> Unit = {
        Text("Volver")
    }
}
