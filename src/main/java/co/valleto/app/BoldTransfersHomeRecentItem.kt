/*
 * Draws one recent order row, chosen by index, and pushes that order's detail page when it is
 * tapped.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
fun BoldTransfersHomeRecentItem(scope: LazyItemScope, index: Int, items: List<JSONObject>, model: AppModel) {
    // An index outside items throws here.
    val order = items[index]
    // Unlike BoldTransfersHomePendingItem, this builds BoldTransfersHomeOpenRecentOrder, rebuilt only when
    // model or order changes.
    val rowAction = remember(model, order) { BoldTransfersHomeOpenRecentOrder(model, order) }
    BoldOrderRow(order, rowAction)
}
