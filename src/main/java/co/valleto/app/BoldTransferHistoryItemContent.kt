/*
 * Renders one order row of the transfer history lazy list, which opens that order's page on tap.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class BoldTransferHistoryItemContent(
    private val items: List<JSONObject>,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        // The opener is rebuilt only when model or order changes.
        val onClick = remember(model, order) { BoldTransferOrderOpener(model, order) }
        BoldOrderRow(order, onClick)
    }
}
