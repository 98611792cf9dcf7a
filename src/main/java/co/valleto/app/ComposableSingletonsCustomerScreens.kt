/*
 * Holds one composable lambda for each label, title or indicator that the customer screens place
 * into slots, so each lambda is created once with the object and the same instance is passed on
 * every recomposition. The receiver type decides where a value fits: LazyItemScope values go into
 * lazy list items, RowScope values into row content such as button slots, and receiverless values
 * into plain slots. None of them reads state.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Shared, state-free composable content used by the customer screens
 * (button labels, section titles and the loading indicator).
 */
internal object ComposableSingletonsCustomerScreens {
    /**
     * Passes the fixed text to SectionTitle, and the LazyItemScope receiver lets it be given
     * straight to a lazy list item.
     */
    val paymentsSectionTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Pagos")
    }
    /**
     * Shows the same text as loadPreviousButtonContent, but the two are separate lambdas, so
     * editing one leaves the other unchanged.
     */
    val loadPreviousButtonText: @Composable RowScope.() -> Unit = {
        Text("Cargar anteriores")
    }
    /**
     * With no progress value the bar is indeterminate, and fillMaxWidth stretches it across the
     * whole item.
     */
    val linearProgressItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    /**
     * A null content description means accessibility services read only the text beside the icon,
     * and the same holds for every icon here.
     */
    val viewPdfButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PictureAsPdf, contentDescription = null)
        Text("Ver PDF")
    }
    /**
     * Uses the same Send icon as sendPngButtonContent, so only the text tells the two buttons
     * apart.
     */
    val sendPdfButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Send, contentDescription = null)
        Text("Enviar PDF")
    }
    val viewPngButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Image, contentDescription = null)
        Text("Ver PNG")
    }
    val sendPngButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Send, contentDescription = null)
        Text("Enviar PNG")
    }
    val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = {
        Text("Confirmar eliminacion")
    }
    val registerReturnButtonContent: @Composable RowScope.() -> Unit = {
        Text("Registrar devolucion")
    }
    val cancelBookingButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancelar reserva")
    }
    val sendRequestButtonContent: @Composable RowScope.() -> Unit = {
        Text("Enviar solicitud")
    }
    val backButtonContent: @Composable RowScope.() -> Unit = {
        Text("Volver")
    }
    /**
     * Having no receiver, this fits slots typed as plain composable lambdas rather than row
     * content.
     */
    val requestOnlinePaymentContent: @Composable () -> Unit = {
        Text("Solicitar pago en linea")
    }
    val copCurrencyLabel: @Composable () -> Unit = {
        Text("Valor en COP")
    }
    val referenceLabel: @Composable () -> Unit = {
        Text("Referencia")
    }
    val checkPaymentsButtonContent: @Composable RowScope.() -> Unit = {
        Text("Consultar pagos")
    }
    val loadPreviousButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cargar anteriores")
    }
    val scheduleButtonContent: @Composable RowScope.() -> Unit = {
        Text("Agendar")
    }
    /**
     * The caller's row lays out the icon and the text side by side.
     */
    val changeServiceButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Sync, contentDescription = null)
        Text("Cambiar servicio")
    }
    val viewVoucherButtonContent: @Composable RowScope.() -> Unit = {
        Text("Ver bono")
    }
    val editVoucherButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null)
        Text("Editar bono")
    }
}
