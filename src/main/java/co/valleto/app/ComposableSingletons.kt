/*
 * Holds fixed composable lambdas, each an icon and/or Spanish label, meant as slot content for
 * buttons, text fields, dialogs and lazy lists. The receiver type shows where each fits: RowScope
 * ones go into button content rows, LazyItemScope ones into lazy list items, and plain ones into
 * label, title or icon slots. Each value is a val on an object, so every caller gets the same
 * lambda instance.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared composable contents used by the PDS screen.
internal object ComposableSingletons {
  /**
   * The icon has a null contentDescription because the "Buscar" text beside it already labels the
   * button for screen readers. The other icon-plus-text button contents follow the same pattern.
   */
  val searchButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
    )
    Text("Buscar")
  }

  val codeFieldLabel: @Composable () -> Unit = {
    Text("Codigo de 4 caracteres")
  }

  val searchText: @Composable () -> Unit = {
    Text("Buscar")
  }

  val activeText: @Composable () -> Unit = {
    Text("Activos")
  }

  val newPdsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.PersonAdd,
        contentDescription = null,
    )
    Text("Nuevo PDS")
  }

  val createPdsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Crear PDS")
  }

  /**
   * With no progress value, the bar is indeterminate, and fillMaxWidth stretches it across the
   * whole list item. scheduleLoadingItem has an identical body but is a separate instance.
   */
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
  }

  val deleteAssignmentButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Delete,
        contentDescription = null,
    )
    Text("Eliminar asignamiento")
  }

  val startEnrollmentButtonContent: @Composable RowScope.() -> Unit = {
    Text("Iniciar registro")
  }

  val deleteFingerprintButtonContent: @Composable RowScope.() -> Unit = {
    Text("Eliminar huella")
  }

  val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text("Eliminar")
  }

  val backButtonContent: @Composable RowScope.() -> Unit = {
    Text("Volver")
  }

  val deleteAssignmentTitle: @Composable () -> Unit = {
    Text("Eliminar asignamiento")
  }

  val reasonLabel: @Composable () -> Unit = {
    Text("Motivo")
  }

  /**
   * This icon has no text beside it, so its contentDescription is the only label accessibility
   * services get.
   */
  val deleteAssignmentIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Eliminar asignamiento",
    )
  }

  val assignPdsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Asignar PDS")
  }

  /**
   * The month chevrons stand alone, so their descriptions tell screen readers which direction each
   * one moves.
   */
  val previousMonthIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ChevronLeft,
        contentDescription = "Mes anterior",
    )
  }

  val nextMonthIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = "Mes siguiente",
    )
  }

  val scheduleLoadingItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
  }

  /**
   * The LazyItemScope receiver means this notice is placed as an item in a lazy list, not as a
   * standalone label.
   */
  val readOnlyNotice: @Composable LazyItemScope.() -> Unit = {
    Text("Solo lectura para esta fecha")
  }

  val saveScheduleButtonContent: @Composable RowScope.() -> Unit = {
    Text("Guardar programacion")
  }
}
