/*
 * Supplies small stateless Compose pieces with fixed Spanish text for screens that change a
 * service and charge the difference, apply or cancel that change, retry an invoice, edit billing
 * client fields, and issue a credit note before reissuing. Callers choose the layout, the actions
 * and when each piece appears. LazyItemScope receivers restrict a function to calls inside a lazy
 * list item, and RowScope receivers to calls inside a Row such as a button's content slot.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fills the full width, so the indeterminate bar spans the whole list item while loading.
 */
@Composable
internal fun LazyItemScope.LoadingIndicator() {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

@Composable
internal fun LazyItemScope.NoServicesMessage() {
    Empty("No hay servicios disponibles para cambiar.")
}

@Composable
internal fun LazyItemScope.ServiceToChangeTitle() {
    SectionTitle("Servicio que se va a cambiar")
}

@Composable
internal fun SearchLabel() = Text("Buscar servicio")

/**
 * A null description makes accessibility services skip this decorative icon.
 */
@Composable
internal fun SearchIcon() = Icon(Icons.Default.Search, contentDescription = null)

/**
 * Unlike the search and sync icons, these two set a description, so screen readers announce the
 * add or remove action.
 */
@Composable
internal fun RemoveUnitIcon() = Icon(Icons.Default.Remove, contentDescription = "Quitar unidad")

@Composable
internal fun AddUnitIcon() = Icon(Icons.Default.Add, contentDescription = "Agregar unidad")

/**
 * Emits the icon and the text as siblings in the caller's Row, and the 8 dp start padding keeps
 * the text from touching the icon.
 */
@Composable
internal fun RowScope.PrepareChangeButton() {
    Icon(Icons.Default.Sync, contentDescription = null)
    Text("Preparar cambio y cobrar diferencia", modifier = Modifier.padding(start = 8.dp))
}

@Composable
internal fun RowScope.ApplyChangeButton() = Text("Aplicar cambio")

@Composable
internal fun RowScope.RetryInvoiceButton() = Text("Reintentar factura")

@Composable
internal fun RowScope.CancelChangeButton() = Text("Cancelar cambio")

@Composable
internal fun RazonSocialLabel() = Text("Razon social")

@Composable
internal fun NombresLabel() = Text("Nombres")

@Composable
internal fun ApellidosLabel() = Text("Apellidos")

@Composable
internal fun CorreoFacturacionLabel() = Text("Correo de facturacion")

@Composable
internal fun NumeroDocumentoLabel() = Text("Numero de documento")

@Composable
internal fun DigitoVerificacionLabel() = Text("Digito de verificacion")

@Composable
internal fun RowScope.SaveConfigurationButton() = Text("Guardar configuracion")

@Composable
internal fun RowScope.UseMainClientButton() = Text("Volver a usar el cliente principal")

@Composable
internal fun CorrectionReasonLabel() = Text("Motivo de la correccion")

@Composable
internal fun RowScope.CreditNoteButton() = Text("Generar nota credito y reexpedir")

@Composable
internal fun LazyItemScope.ReissueHistoryTitle() {
    SectionTitle("Historial de reexpediciones")
}
