/*
 * Supplies fixed Compose content for the commercial screens' labels, placeholders and icons, each
 * built once when the object is first used, so callers pass the same lambda instance on every
 * recomposition. Plain no-receiver lambdas fit slots like field placeholders or labels. RowScope
 * lambdas fit slots that provide a row, such as Material button content. No state is shared, and
 * each lambda only emits Text or Icon.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambdas composables sin captura, compartidas como singletons.
 */
internal object ComposableSingletonsCommercialScreens {

    /**
     * A no-receiver lambda like this one can fill slots that take a plain composable, such as a
     * text field's placeholder.
     */
    val searchThisStepText: @Composable () -> Unit = { Text("Buscar en este paso") }

    val backToPreviousStepButtonText: @Composable RowScope.() -> Unit = { Text("Volver al paso anterior") }

    val sendStepReplyButtonText: @Composable RowScope.() -> Unit = { Text("Enviar respuesta de este paso") }

    val categoriesButtonText: @Composable RowScope.() -> Unit = { Text("Categorias") }

    val searchPlanText: @Composable () -> Unit = { Text("Buscar plan") }

    val sendAllButtonText: @Composable RowScope.() -> Unit = { Text("Enviar todos") }

    val continueSendingButtonText: @Composable RowScope.() -> Unit = { Text("Continuar envio") }

    val searchServiceOrItemText: @Composable () -> Unit = { Text("Buscar servicio o articulo") }

    /**
     * A null description makes the icon decorative, so accessibility services skip it and rely on
     * surrounding text.
     */
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }

    /**
     * This lambda emits only an icon, so its description is the sole spoken label for the control
     * it sits in; the same holds for the add and remove-payment icons.
     */
    val removeUnitIcon: @Composable () -> Unit = { Icon(Icons.Default.Remove, contentDescription = "Quitar unidad") }

    val addUnitIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = "Agregar unidad") }

    val removePaymentIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Quitar pago") }

    val calculateSaleButtonText: @Composable RowScope.() -> Unit = { Text("Calcular venta") }

    val createPosAndSendToChatButtonText: @Composable RowScope.() -> Unit = { Text("Crear POS y enviar al chat") }

    /**
     * Icon and Text emitted in one RowScope lambda sit side by side, with the Text serving as the
     * spoken label.
     */
    val sendQuotePdfButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PictureAsPdf, contentDescription = null)
        Text("Enviar cotizacion PDF")
    }

    val requestOnlinePaymentButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Payment, contentDescription = null)
        Text("Solicitar pago en linea")
    }

    val sendCopyToChatButtonText: @Composable RowScope.() -> Unit = { Text("Enviar copia al chat") }

    val searchPurchasedServiceText: @Composable () -> Unit = { Text("Buscar servicio comprado") }

    val checkSchedulesButtonText: @Composable RowScope.() -> Unit = { Text("Consultar horarios") }

    val internalNotesText: @Composable () -> Unit = { Text("Notas internas") }

    val clientNotesText: @Composable () -> Unit = { Text("Notas para el cliente") }

    val createBookingButtonText: @Composable RowScope.() -> Unit = { Text("Crear reserva") }

    /**
     * These short field labels carry no description or styling, leaving appearance to the hosting
     * field.
     */
    val fromText: @Composable () -> Unit = { Text("De") }

    val toText: @Composable () -> Unit = { Text("Para") }

    val dedicationText: @Composable () -> Unit = { Text("Dedicatoria") }

    val checkChatKeepDraftButtonText: @Composable RowScope.() -> Unit = { Text("Consultar el chat (conservar borrador)") }

    /**
     * This emits the same text as sendCopyToChatButtonText, yet it is a separate instance, so
     * editing one leaves the other unchanged.
     */
    val giftSendCopyToChatButtonText: @Composable RowScope.() -> Unit = { Text("Enviar copia al chat") }

}
