/*
 * Supplies fixed composable content for the buttons, list items, dialog text and field labels of a
 * payment-order screen. The content comes in three receiver shapes: RowScope lambdas fit button
 * content slots, LazyItemScope lambdas can be passed straight to a LazyColumn item block, and
 * receiver-less lambdas fit plain slots such as label, title or icon. Each is a top-level val, so
 * every lambda object is created once and the same instance is handed to callers on every
 * recomposition. None takes parameters, so its output depends only on the fixed strings and the
 * current MaterialTheme.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Icon has a null contentDescription because the Text beside it carries the meaning for
 * accessibility. The 8.dp start padding separates label from icon inside the button's Row, and the
 * other icon-and-text buttons below follow the same pattern.
 */
val newPaymentOrderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.AddCircle, null)
    Text("Nueva orden de pago", Modifier.padding(start = 8.dp))
}

val fullHistoryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.History, null)
    Text("Historial completo", Modifier.padding(start = 8.dp))
}

/**
 * LinearProgressIndicator is given no progress value, so it runs indeterminate, and fillMaxWidth
 * stretches it across the list item.
 */
val boldLoadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

val recentActivityTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Actividad reciente")
}

val noOrdersEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Empty("Todavia no hay ordenes de pago.")
}

val refreshTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Refresh, null)
    Text("Actualizar", Modifier.padding(start = 8.dp))
}

val boldSearchButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Search, null)
    Text("Consultar", Modifier.padding(start = 8.dp))
}

val ordersTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Ordenes")
}

val noOrdersInRangeItem: @Composable LazyItemScope.() -> Unit = {
    Empty("No hay ordenes en este rango.")
}

/**
 * This button has only a label, so it has no padding to keep apart from an icon.
 */
val boldLoadMoreButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cargar mas")
}

/**
 * This draws the same full-width indeterminate bar as boldLoadingIndicatorItem, kept as a separate
 * val for its own list position.
 */
val loadMoreProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

val pageProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

val recipientsTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Destinatarios")
}

val approveAndSendButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.VerifiedUser, null)
    Text("Aprobar y enviar", Modifier.padding(start = 8.dp))
}

val rejectOrderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Cancel, null)
    Text("Rechazar orden", Modifier.padding(start = 8.dp))
}

val postponeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Schedule, null)
    Text("Dejar pendiente", Modifier.padding(start = 8.dp))
}

/**
 * This draws the same icon and label as refreshTextButtonContent.
 */
val secondRefreshTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Refresh, null)
    Text("Actualizar", Modifier.padding(start = 8.dp))
}

/**
 * The error color is read from MaterialTheme inside the lambda, so it follows the theme active at
 * composition rather than a value fixed when the val is initialised.
 */
val rejectTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Rechazar", color = MaterialTheme.colorScheme.error)
}

val backTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Volver")
}

/**
 * With no receiver, this fits slots typed as a plain composable, such as a dialog title.
 */
val rejectOrderTextContent: @Composable () -> Unit = {
    Text("Rechazar orden")
}

val optionalReasonTextContent: @Composable () -> Unit = {
    Text("Motivo opcional")
}

/**
 * onSurfaceVariant and bodySmall render this notice as secondary text; it states that creating an
 * order neither sends money nor uses quota, and that approval comes later.
 */
val createOrderNoticeItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Crear la orden no envia dinero ni consume cupo. Despues podras revisar todos los datos y aprobarla.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

val detailsProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

/**
 * The gap here is 6.dp, narrower than the 8.dp used by the other icon buttons.
 */
val removeRecipientButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Delete, null)
    Text("Quitar destinatario", Modifier.padding(start = 6.dp))
}

val addRecipientButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PersonAdd, null)
    Text("Agregar destinatario", Modifier.padding(start = 8.dp))
}

val createPaymentOrderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.NoteAdd, null)
    Text("Crear orden de pago", Modifier.padding(start = 8.dp))
}

/**
 * This is the only icon given a contentDescription, because no Text accompanies it and "Cerrar" is
 * what accessibility services announce.
 */
val closeIconContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Cerrar")
}

val removeLinkTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Quitar vinculo")
}

val searchEmployeeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PersonSearch, null)
    Text("Buscar empleado", Modifier.padding(start = 8.dp))
}

val documentNumberLabelContent: @Composable () -> Unit = {
    Text("Numero de documento")
}

val recipientNameLabelContent: @Composable () -> Unit = {
    Text("Nombre del destinatario")
}

val keyLabelContent: @Composable () -> Unit = {
    Text("Llave")
}

val accountNumberLabelContent: @Composable () -> Unit = {
    Text("Numero de cuenta")
}

/**
 * The label tells the user to enter the amount in pesos without thousands separators.
 */
val amountLabelContent: @Composable () -> Unit = {
    Text("Valor en pesos, sin separadores")
}

val referenceLabelContent: @Composable () -> Unit = {
    Text("Referencia opcional")
}

val descriptionLabelContent: @Composable () -> Unit = {
    Text("Descripcion opcional")
}

val phoneLabelContent: @Composable () -> Unit = {
    Text("Telefono con indicativo")
}

/**
 * Draws nothing, so a caller can fill a required composable slot without adding any UI.
 */
val emptyContent: @Composable () -> Unit = {}

val closeTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cerrar")
}

val selectEmployeeLabelContent: @Composable () -> Unit = {
    Text("Seleccionar empleado")
}

/**
 * The field label says the search accepts either a name or an ID.
 */
val employeeSearchLabelContent: @Composable () -> Unit = {
    Text("Nombre o ID")
}
