package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import org.json.JSONObject

private class UnifiedBusinessItemContent(
    private val items: List<Any>,
    private val model: AppModel,
    private val stack: SnapshotStateList<JSONObject>,
    private val selected: MutableState<JSONObject?>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a JSONObject; any other type throws here.
        val obj = items[index] as JSONObject
        val children = arr(obj, "children")
        val send = obj.optJSONObject("send")
        // Clicks are ignored while the model is busy.
        val enabled = !model.busy
        // Keyed only on children, obj and send, so stack and selected must stay the same instances
        // for this item.
        val onClick = remember(children, obj, send) {
            ItemClick(children, stack, obj, send, selected)
        }
        ListItem(
            headlineContent = { ItemHeadline(obj) },
            modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
            leadingContent = { ItemLeading(children) },
        )
    }
}
