/*
 * Supplies reusable composable content for a customer side panel: icons to open, refresh and close
 * it, icon-and-label rows for action buttons, and list placeholders for loading and empty states.
 * Each val holds a lambda created once, when the object is first accessed, so callers pass the
 * same instance rather than building a new lambda on every recomposition. The receiver type
 * decides where each one can go: RowScope lambdas fit row-shaped content slots, and LazyItemScope
 * lambdas only fit inside a lazy list item.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Quickreply
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object CustomerDrawerComposables {
  /**
   * The 24 by 72 dp size draws the arrow as a tall, narrow tab, and the null contentDescription
   * leaves it unannounced by accessibility services.
   */
  val customerPanelIconLambda: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, modifier = Modifier.width(24.dp).height(72.dp))
  }
  /**
   * These two icons stand alone with no visible text, so their contentDescription is the only
   * label accessibility services can read for them.
   */
  val refreshIconLambda: @Composable () -> Unit = { 
    Icon(Icons.Default.Refresh, contentDescription = "Actualizar cliente") 
  }
  val closeIconLambda: @Composable () -> Unit = { 
    Icon(Icons.Default.Close, contentDescription = "Cerrar panel") 
  }

  /**
   * In each icon-plus-text row, the icon's contentDescription is null, so accessibility services
   * read the action once, from the Text beside it.
   */
  val linkWhatsAppLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Link, contentDescription = null)
    Text("Vincular WhatsApp")
  }

  val registerCustomerLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PersonAdd, contentDescription = null)
    Text("Registrar cliente")
  }

  val verifyDataLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.VerifiedUser, contentDescription = null)
    Text("Verificar / actualizar datos")
  }

  val electronicBillingLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Badge, contentDescription = null)
    Text("Facturacion electronica")
  }

  val newSaleLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.AddShoppingCart, contentDescription = null)
    Text("Nueva venta / cotizacion")
  }

  val newBookingLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.EventAvailable, contentDescription = null)
    Text("Nueva reserva")
  }

  val newVoucherLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CardGiftcard, contentDescription = null)
    Text("Nuevo bono")
  }

  /**
   * With no progress value the bar runs as an indeterminate animation, and fillMaxWidth stretches
   * it across the whole list item.
   */
  val loadingProgressLambda: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
  }

  val retryLambda: @Composable RowScope.() -> Unit = { Text("Reintentar") }

  /**
   * This has the same wording as registerCustomerLambda but only the text, with no icon.
   */
  val registerCustomerFromEmptyLambda: @Composable RowScope.() -> Unit = { Text("Registrar cliente") }

  /**
   * onSurfaceVariant renders this placeholder in a softer colour than the onSurface colour
   * Material text uses by default.
   */
  val emptyListLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Sin registros", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  val loadPreviousLambda: @Composable RowScope.() -> Unit = { Text("Cargar anteriores") }
  
  /**
   * These three labels use 18 dp icons and labelMedium text, smaller than the default 24 dp icons
   * above.
   */
  val repliesLabelLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Quickreply, contentDescription = null, modifier = Modifier.size(18.dp))
    Text("Respuestas", style = MaterialTheme.typography.labelMedium)
  }

  val plansLabelLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Collections, contentDescription = null, modifier = Modifier.size(18.dp))
    Text("Planes", style = MaterialTheme.typography.labelMedium)
  }

  val availabilityLabelLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CalendarMonth, contentDescription = null, modifier = Modifier.size(18.dp))
    Text("Disponibilidad", style = MaterialTheme.typography.labelMedium)
  }
}
