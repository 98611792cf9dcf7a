package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The extension directory (softphone_directory), searched by name or extension and paged; a row puts its extension in the phone's number. */
@Composable
fun ExtensionDirectoryScreen(model: AppModel) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var users by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var more by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    suspend fun load(offset: Int) {
        loading = true
        try {
            val value = model.api.request("softphone_directory", obj("query" to query.trim(), "offset" to offset))
            users = users.take(offset) + value.arr("users")
            more = value.optBoolean("hasMore")
        } catch (error: Exception) {
            model.report(error)
        } finally {
            loading = false
        }
    }
    LaunchedEffect(query) { load(0) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item(content = directoryHeaderItem)
        item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = searchLabel, singleLine = true) }
        items(users, key = { it.str("extension") }) { user ->
            ListItem(
                headlineContent = { Text(user.str("name")) },
                supportingContent = { Text("${user.str("extension")} \u00b7 ${user.str("status")}") },
                leadingContent = personIcon,
                modifier = Modifier.clickable { model.phone?.number = user.str("extension"); model.back() }
            )
        }
        if (loading) item(content = directoryLoadingItem)
        else if (more) item { TextButton({ scope.launch { load(users.size) } }, content = loadMoreDirectoryButtonContent) }
    }
}
