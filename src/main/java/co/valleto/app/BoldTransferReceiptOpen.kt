package co.valleto.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class BoldTransferReceiptOpen(
    private val receipt: JSONObject,
    private val model: AppModel,
    private val context: Context,
    private val receiptLoadingID: MutableIntState,
    private val order: MutableState<JSONObject?>,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Hands the captured receipt, loading ID and order state to openBoldTransferReceipt.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        openBoldTransferReceipt(model, context, receiptLoadingID, order, receipt)
    }
}
