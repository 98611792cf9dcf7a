package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal fun SaleItemContent(
    items: List<JSONObject>,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val it = items[index]
        KeyValue(
            str(it, "name") + " x" + it.optInt("quantity"),
            money(it.optDouble("total", 0.0)),
        )
    }
