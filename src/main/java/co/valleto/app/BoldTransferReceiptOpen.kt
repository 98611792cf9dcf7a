package co.valleto.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Hands the captured transfer, loading ID and order state to openBoldTransferReceipt.
 */
internal fun BoldTransferReceiptOpen(
    transfer: JSONObject,
    model: AppModel,
    context: Context,
    receiptLoadingID: MutableIntState,
    order: MutableState<JSONObject?>,
): suspend CoroutineScope.() -> Unit = {
        openBoldTransferReceipt(model, context, receiptLoadingID, order, transfer)
}
