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

@Composable
private fun LazyItemScope.LoadingIndicator() {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

@Composable
private fun LazyItemScope.NoServicesMessage() {
    Empty("No hay servicios disponibles para cambiar.")
}

@Composable
private fun LazyItemScope.ServiceToChangeTitle() {
    SectionTitle("Servicio que se va a cambiar")
}

@Composable
private fun SearchLabel() = Text("Buscar servicio")

/**
 * The null content description makes screen readers skip this icon.
 */
@Composable
private fun SearchIcon() = Icon(Icons.Default.Search, contentDescription = null)

@Composable
private fun RemoveUnitIcon() = Icon(Icons.Default.Remove, contentDescription = "Quitar unidad")

@Composable
private fun AddUnitIcon() = Icon(Icons.Default.Add, contentDescription = "Agregar unidad")

@Composable
private fun RowScope.PrepareChangeButton() {
    // The Sync icon has no description because the text after it already names the action.
    Icon(Icons.Default.Sync, contentDescription = null)
    // The start padding keeps the label 8dp away from the icon in the same row.
    Text("Preparar cambio y cobrar diferencia", modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun RowScope.ApplyChangeButton() = Text("Aplicar cambio")

@Composable
private fun RowScope.RetryInvoiceButton() = Text("Reintentar factura")

@Composable
private fun RowScope.CancelChangeButton() = Text("Cancelar cambio")

@Composable
private fun RazonSocialLabel() = Text("Razon social")

@Composable
private fun NombresLabel() = Text("Nombres")

@Composable
private fun ApellidosLabel() = Text("Apellidos")

@Composable
private fun CorreoFacturacionLabel() = Text("Correo de facturacion")

@Composable
private fun NumeroDocumentoLabel() = Text("Numero de documento")

@Composable
private fun DigitoVerificacionLabel() = Text("Digito de verificacion")

@Composable
private fun RowScope.SaveConfigurationButton() = Text("Guardar configuracion")

@Composable
private fun RowScope.UseMainClientButton() = Text("Volver a usar el cliente principal")

@Composable
private fun CorrectionReasonLabel() = Text("Motivo de la correccion")

@Composable
private fun RowScope.CreditNoteButton() = Text("Generar nota credito y reexpedir")

@Composable
private fun LazyItemScope.ReshipHistoryTitle() {
    SectionTitle("Historial de reexpediciones")
}
