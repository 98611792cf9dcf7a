package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal fun UnifiedBusinessItemContent(
    items: List<Any>,
    model: AppModel,
    stack: SnapshotStateList<Pair<String, List<JSONObject>>>,
    selected: MutableState<JSONObject?>,
): @Composable LazyItemScope.(index: Int) -> Unit =
    { index ->
        // Every entry in items must be a JSONObject; any other type throws here.
        val entry = items[index] as JSONObject
        val children = arr(entry, "children")
        val send = entry.optJSONObject("send")
        // Clicks are ignored while the model is busy.
        val enabled = !model.busy
        // Keyed only on children, entry and send, so stack and selected must stay the same instances
        // for this item.
        val onClick = remember(children, entry, send) {
            ItemClick(children, stack, entry, send, selected)
        }
        ListItem(
            headlineContent = { ItemHeadline(entry) },
            modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
            leadingContent = { ItemLeading(children) },
        )
    }

/**
 * An entry with children opens them as the next submenu level under its label; a leaf with a send
 * payload is selected, which asks to confirm the send. Any other leaf does nothing.
 */
private fun ItemClick(
    children: List<JSONObject>,
    stack: SnapshotStateList<Pair<String, List<JSONObject>>>,
    entry: JSONObject,
    send: JSONObject?,
    selected: MutableState<JSONObject?>,
): () -> Unit = {
    if (children.isNotEmpty()) stack.add(str(entry, "label") to children)
    else if (send != null) selected.value = entry
}

@Composable
private fun ItemHeadline(entry: JSONObject) = Text(str(entry, "label"))

/**
 * A folder marks an entry that opens a submenu; a leaf shows the send icon.
 */
@Composable
private fun ItemLeading(children: List<JSONObject>) =
    Icon(if (children.isNotEmpty()) Icons.Default.Folder else Icons.Default.Send, contentDescription = null)
