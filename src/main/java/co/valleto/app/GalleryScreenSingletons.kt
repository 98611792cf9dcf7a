/*
 * Holds the fixed icon and text composables for the gallery and trash screens as lambdas created
 * once inside an object, so every caller gets the same lambda instance instead of a new one each
 * time it is read.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GalleryScreenSingletons {
    val addPhotoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Subir foto o video")
    }

    val galleryTitle: @Composable () -> Unit = { Text("Galeria") }

    val trashTitle: @Composable () -> Unit = { Text("Papelera") }

    /**
     * The RowScope receiver matches content slots typed RowScope.() -> Unit; the icon's
     * contentDescription is null because the text beside it already labels the control.
     */
    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null)
        Text("Guardar orden")
    }

    /**
     * Icon-only controls carry a contentDescription so screen readers can announce them.
     */
    val upIcon: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Subir")
    }

    val downIcon: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Bajar")
    }

    val saveText: @Composable RowScope.() -> Unit = {
        Text("Guardar")
    }

    val closeText: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }

    val restoreText: @Composable RowScope.() -> Unit = {
        Text("Restaurar")
    }

    /**
     * The color is read from MaterialTheme when this runs, so it follows the current theme's error
     * color.
     */
    val trashButtonText: @Composable RowScope.() -> Unit = {
        Text("Papelera", color = MaterialTheme.colorScheme.error)
    }

    val descriptionText: @Composable () -> Unit = {
        Text("Descripcion")
    }

    /**
     * Plain label with no receiver, for slots typed () -> Unit.
     */
    val altTextLabel: @Composable () -> Unit = {
        Text("Texto alternativo")
    }
}
