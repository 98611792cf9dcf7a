/*
 * Renders one category row of a lazy list, labelled with its name and item count, and selects that
 * category when clicked.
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
fun CategoryItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<JSONObject>,
    loading: MutableState<Boolean>,
    running: MutableState<Boolean>,
    category: MutableState<JSONObject?>
) {
    val item = items[index]
    with(scope) {
        // The row is enabled only while neither loading nor running; for example, name Flores with
        // 3 items reads Flores (3).
        ActionRow("${str(item, "name")} (${arr(item, "items").size})", Icons.Default.Folder, !giftMotifsScreenLoading(loading) && !giftMotifsScreenRunning(running), remember(item) { CategoryClickAction(item, category) })
    }
}
