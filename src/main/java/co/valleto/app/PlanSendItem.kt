/*
 * Renders one plan as a send action row that is disabled while the model is busy. Tapping it
 * clears the whole-category flag and marks this row as selected.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun LazyItemScope.PlanSendItem(
    index: Int,
    items: List<JSONObject>,
    model: AppModel,
    wholeCategory: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
) {
    val row = items[index]
    ActionRow(
        row.str("name"),
        Icons.Default.Send,
        enabled = !model.busy,
        onClick = remember(row) {
            {
                wholeCategory.value = false
                selected.value = row
            }
        },
    )
}
