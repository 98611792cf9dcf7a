/*
 * Renders one quick-screen list entry as an action row with the node's name. Tapping it appends
 * the node to path and clears the query and selection.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Quickreply
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONObject

class QuickScreenItemContent(
    private val items: List<JSONObject>,
    private val path: SnapshotStateList<JSONObject?>,
    private val nodes: MutableState<List<JSONObject?>>,
    private val query: MutableState<String>,
    private val selected: MutableState<Int?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The query and selection are reset after the push, so the next level starts unfiltered
        // with nothing selected.
        val node = items[i]; ActionRow(str(node, "name"), Icons.Default.Quickreply) { path.add(node); query.value = ""; selected.value = null }
    }
}
