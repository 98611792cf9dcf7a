package co.valleto.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal class QuickNodeClick(
    private val path: SnapshotStateList<Int>,
    private val node: JSONObject,
    private val nodes: MutableState<List<JSONObject>>,
    private val query: MutableState<String>,
    private val selected: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * A leaf whose canSend is false or absent leaves every state unchanged.
     */
    override fun invoke() {
        // A node with children opens it; a leaf that can be sent is selected.
        if (nodes.value.any { it.optInt("parentID") == node.optInt("id") }) {
            // Opening a level clears the search text.
            path.add(node.optInt("id"))
            query.value = ""
        } else if (node.optBoolean("canSend")) selected.value = node
    }
}
