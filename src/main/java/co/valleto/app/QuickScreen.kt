/*
 * Shows the quick-reply tree one level at a time. path holds the ids from the root to the current
 * step. The current step is the node with the last id, and the list shows that step's children
 * whose names pass matches for the query. A row tap goes to QuickNodeClick along with path, nodes,
 * query and selected. Once selected is set, Confirm shows, and confirming runs quickSend inside
 * model.runTask.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Quickreply
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import co.valleto.app.ComposableSingletonsCommercialScreens as Labels

/**
 * The open chat's quick replies (Page "quick"): the reply tree (quick_menu) one step at a time, searched
 * within the step; a step that can be sent, or a sendable leaf, is confirmed and sent to the chat (QuickSend).
 */
@Composable
fun QuickScreen(model: AppModel) {
    val nodes = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val path = remember { mutableStateListOf<Int>() }
    val query = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // The nodes load once, when the screen enters composition. On failure the list stays empty and
    // the error goes to model.report.
    LaunchedEffect(Unit) {
        try { nodes.value = model.business("quick_menu").arr("nodes") } catch (error: Exception) { model.report(error) }
    }
    // At the root, path is empty, lastOrNull gives null and no node matches, so no step header is
    // shown.
    val step = nodes.value.firstOrNull { it.optInt("id") == path.lastOrNull() }
    // Example: with path [4, 9] the level holds the nodes whose parentID is 9. With an empty path
    // it holds those whose parentID is 0.
    val level = nodes.value.filter { it.optInt("parentID") == (path.lastOrNull() ?: 0) && matches(it.str("name"), query.value) }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = Labels.searchThisStepText, leadingIcon = Labels.searchIcon, singleLine = true)
        }
        step?.let { current ->
            item {
                Text(current.str("name"), style = MaterialTheme.typography.titleMedium)
                if (current.str("text").isNotBlank()) Text(current.str("text"), style = MaterialTheme.typography.bodySmall)
                // Back removes only the last id and leaves the query as it is.
                OutlinedButton({ path.removeAt(path.lastIndex) }, Modifier.fillMaxWidth(), content = Labels.backToPreviousStepButtonText)
                // The button is disabled while the model is busy, so a second send cannot start
                // during one already running.
                if (current.optBoolean("canSend")) Button({ selected.value = current }, Modifier.fillMaxWidth(), enabled = !model.busy, content = Labels.sendStepReplyButtonText)
            }
        }
        // Node ids serve as keys, so rows keep their identity when the search narrows the level.
        items(level.size, QuickItemsKey({ (it as JSONObject).optInt("id") }, level), QuickScreenItemContentType(QuickItemsNullContentType, level)) { index ->
            val node = level[index]
            // remember(node) keeps one click handler per node across recompositions.
            ActionRow(node.str("name"), Icons.Default.Quickreply, action = remember(node) { QuickNodeClick(path, node, nodes, query, selected) })
        }
    }
    selected.value?.let { node ->
        Confirm("Enviar respuesta", node.str("text").ifBlank { node.str("name") }, { selected.value = null }) { model.runTask { quickSend(model, node) } }
    }
}
