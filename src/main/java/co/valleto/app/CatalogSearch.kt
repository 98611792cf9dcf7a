package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Searches the open chat's business catalog for one purpose (for example "availability") and hands
 * the tapped service or article to onSelect. The search runs once typing pauses for 350 ms; a
 * newer query cancels an older one, and a blank query lists nothing.
 */
@Composable
fun CatalogSearch(model: AppModel, purpose: String, onSelect: (JSONObject) -> Unit) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    LaunchedEffect(query, purpose) {
        if (query.isBlank()) { results = emptyList(); return@LaunchedEffect }
        delay(350)
        loading = true
        try {
            results = arr(model.business("catalog_search", obj("purpose" to purpose, "query" to query.trim())), "items")
        } catch (e: Exception) {
            model.report(e)
        } finally {
            loading = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            query,
            { query = it },
            Modifier.fillMaxWidth(),
            label = ComposableSingletonsCommercialScreens.searchServiceOrItemText,
            leadingIcon = ComposableSingletonsCommercialScreens.searchIcon,
            singleLine = true
        )
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        results.forEach { item ->
            ListItem(
                headlineContent = { Text(str(item, "name")) },
                supportingContent = { if (item.has("price")) Text(money(item.optDouble("price")), color = MaterialTheme.colorScheme.onSurfaceVariant) },
                modifier = Modifier.fillMaxWidth().clickable { onSelect(item) }
            )
        }
    }
}
