/*
 * Builds a lazy-list item lambda that renders the order row at an index through
 * BoldTransferItemRow. Reading receiptLoadingID's value here makes the row recompose whenever the
 * loading id changes. The receipt callback is remembered against scope, model, context and order,
 * and launches BoldTransferReceiptOpen in that scope for the tapped entry.
 */
package co.valleto.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun BoldTransferOrderItem(
    items: List<JSONObject>,
    scope: CoroutineScope,
    model: AppModel,
    context: Context,
    order: MutableState<JSONObject?>,
    receiptLoadingID: MutableIntState,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val row = items[index]
    val loadingID = receiptLoadingID.intValue
    val onReceipt = remember<(JSONObject) -> Unit>(scope, model, context, order) {
        { target -> scope.launch(block = BoldTransferReceiptOpen(target, model, context, receiptLoadingID, order)) }
    }
    BoldTransferItemRow(row, loadingID, onReceipt)
}
