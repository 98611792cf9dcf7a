/*
 * Draws one pending order row, chosen by index, that opens the order's detail page when tapped.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
fun BoldTransfersHomePendingItem(scope: LazyItemScope, index: Int, items: List<JSONObject>, model: AppModel) {
    // An index outside items throws here.
    val order = items[index]
    // Keyed on model and order, so recomposition reuses the action until either changes.
    val rowAction = remember(model, order) { BoldTransfersHomeOpenPendingOrder(model, order) }
    BoldOrderRow(order, rowAction)
}
