/*
 * Supplies a read-only row showing the indexed item's name, its quantity and money of its total; a
 * missing quantity shows x0 and a missing total 0.0.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal fun SaleItemContent(
    items: List<JSONObject>,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val item = items[index]
        KeyValue(
            str(item, "name") + " x" + item.optInt("quantity"),
            money(item.optDouble("total", 0.0)),
        )
    }
