/*
 * Renders one category as a folder action row in a lazy list; tapping it stores that row's JSON
 * object in the shared category state.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun LazyItemScope.PlanCategoryItem(
    index: Int,
    items: List<JSONObject>,
    category: MutableState<JSONObject?>,
) {
    val row = items[index]
    // Keyed on row, so the click lambda is rebuilt only when this slot shows another item.
    ActionRow(row.str("name"), Icons.Default.Folder, onClick = remember(row) { { category.value = row } })
}
