/*
 * Holds fixed pieces of provider portal UI as composable lambdas in one object. Each lambda is
 * created once, when the object initializes, and the same instance is returned on every
 * recomposition. The receiver type shows where each value fits: LazyItemScope values are lazy-list
 * item content, RowScope values fill button-style content slots, and receiver-less values fill
 * plain icon slots. None reads state or parameters, so what they draw depends only on the theme
 * and their literal strings.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable content used by the provider portal screens.
internal object ComposableSingletonsProviderPortal {

@JvmField
val practiceHoursTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Horas de prácticas y incentivos") }

@JvmField
val commissionsTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Comisiones ganadas") }

@JvmField
val servicesTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Servicios") }

@JvmField
val availabilityTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Disponibilidad profesional") }

@JvmField
val paymentsTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Pagos") }

/**
 * Draws the message in the theme's onSurfaceVariant colour instead of the default content colour.
 */
@JvmField
val noPendingPeriodsText: @Composable LazyItemScope.() -> Unit = { Text("No hay períodos cerrados pendientes", color = MaterialTheme.colorScheme.onSurfaceVariant) }

@JvmField
val documentsTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Documentos") }

@JvmField
val signDocumentButtonContent: @Composable RowScope.() -> Unit = { Text("Firmar documento") }

@JvmField
val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancelar") }

/**
 * The icon's contentDescription is null because the Text next to it already names the action. The
 * 6 dp start padding keeps the label off the icon inside the row.
 */
@JvmField
val viewDetailButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Visibility, null); Text("Ver detalle", Modifier.padding(start = 6.dp)) }

@JvmField
val startButtonContent: @Composable RowScope.() -> Unit = { Text("Iniciar") }

@JvmField
val finishButtonContent: @Composable RowScope.() -> Unit = { Text("Terminar") }

/**
 * This has the same content as finishButtonContent but is a separate lambda instance, so either
 * one can change without affecting the other slot.
 */
@JvmField
val finishDialogButtonContent: @Composable RowScope.() -> Unit = { Text("Terminar") }

@JvmField
val closeButtonContent: @Composable RowScope.() -> Unit = { Text("Cerrar") }

@JvmField
val backButtonContent: @Composable RowScope.() -> Unit = { Text("Volver") }

/**
 * The Row centres the icon and heading vertically with 8 dp between them. The icon uses the
 * theme's primary colour, and the heading is bold titleMedium.
 */
@JvmField
val availabilityHeader: @Composable LazyItemScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(Icons.Default.CalendarMonth, null, tint = MaterialTheme.colorScheme.primary)
        Text("Disponibilidad para prestación profesional", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * With no text beside it, this contentDescription is the only label screen readers get for the
 * control.
 */
@JvmField
val previousMonthIcon: @Composable () -> Unit = { Icon(Icons.Default.ChevronLeft, "Mes anterior") }

@JvmField
val nextMonthIcon: @Composable () -> Unit = { Icon(Icons.Default.ChevronRight, "Mes siguiente") }

/**
 * This is identical to closeButtonContent but kept as its own instance.
 */
@JvmField
val closeDialogButtonContent: @Composable RowScope.() -> Unit = { Text("Cerrar") }

/**
 * Empty-state items hand their message to Empty. The three values of this kind differ only in
 * their text.
 */
@JvmField
val noServicesEmpty: @Composable LazyItemScope.() -> Unit = { Empty("No hay servicios iniciados y terminados en este periodo.") }

@JvmField
val noPaymentDocumentsEmpty: @Composable LazyItemScope.() -> Unit = { Empty("Sin documentos de pago firmados.") }

@JvmField
val downloadIcon: @Composable () -> Unit = { Icon(Icons.Default.Download, "Descargar") }

@JvmField
val includedServicesTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Servicios incluidos") }

/**
 * The chevron leads the label here and trails it in nextButtonContent, matching the direction of
 * each action.
 */
@JvmField
val previousButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.ChevronLeft, null); Text("Anterior") }

@JvmField
val nextButtonContent: @Composable RowScope.() -> Unit = { Text("Siguiente"); Icon(Icons.Default.ChevronRight, null) }

@JvmField
val paymentInfoTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Información de pago") }

@JvmField
val noDailyDocumentsEmpty: @Composable LazyItemScope.() -> Unit = { Empty("Aun no hay documentos diarios firmados.") }

/**
 * This is identical to downloadIcon but is a separate instance.
 */
@JvmField
val dailyDocumentDownloadIcon: @Composable () -> Unit = { Icon(Icons.Default.Download, "Descargar") }

/**
 * The Refresh icon has no description because the label beside it carries the meaning.
 */
@JvmField
val clearSignatureButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Refresh, null); Text("Limpiar antes de guardar") }

@JvmField
val saveSignatureButtonContent: @Composable RowScope.() -> Unit = { Text("Guardar firma definitivamente") }

}
