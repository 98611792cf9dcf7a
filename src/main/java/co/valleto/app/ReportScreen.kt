/*
 * Loads a report by calling model.api with the page's action and params, one page at a time
 * through an offset. params holds what was loaded and filters holds the edited copy. Apply copies
 * filters into params, and any change of params or revision reloads from offset zero. app_payments
 * shows date and branch filters, while every other action gets a refresh button that raises
 * revision. Rows are drawn by ReportItemContent, which can set control; that brings up Confirm,
 * and confirming runs reportControlToggle, which is given revision.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A report (Page "report" with its action and params): the payments with their filters and
 * "Cargar mas" (app_payments), or a city's control state whose switches are confirmed, sent and
 * reloaded (app_control_state). A payments report of a manual payment's medium opens the manual payment of its kind (Page "manual_payment").
 */
@Composable
fun ReportScreen(model: AppModel, page: Page) {
    val scope = rememberCoroutineScope()
    val action = str(page.fields, "action")
    var params by remember { mutableStateOf(child(page.fields, "params")) }
    // Edits change only filters and load nothing until Apply copies them into params.
    var filters by remember { mutableStateOf(params) }
    val revision = remember { mutableIntStateOf(0) }
    var items by remember { mutableStateOf(listOf<JSONObject>()) }
    var more by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    val control = remember { mutableStateOf<JSONObject?>(null) }
    suspend fun load(offset: Int) {
        loading = true
        try {
            val value = model.api.request(action, merged(params, obj("offset" to offset)))
            // Offset 0 replaces the list and any other offset appends to it. For example, 20 rows
            // with more set lead to load(20), which adds the next page after them.
            items = (if (offset == 0) emptyList() else items) + arr(value, "items")
            more = value.optBoolean("more")
        } catch (error: Exception) { model.report(error) } finally { loading = false }
    }
    // A change of params or of revision cancels any running load and starts again at offset 0.
    LaunchedEffect(params, revision.intValue) { load(0) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (action == "app_payments") item {
            DateField("Desde", str(filters, "from")) { filters = merged(filters, obj("from" to it)) }
            DateField("Hasta", str(filters, "to")) { filters = merged(filters, obj("to" to it)) }
            Select("Sede", str(filters, "branchID"), listOf("0" to "Todas") + model.branches.map { str(it, "id") to str(it, "name") }) {
                // The "0" option means all branches, and a choice that is not a number also
                // becomes 0.
                filters = merged(filters, obj("branchID" to (it.toIntOrNull() ?: 0)))
            }
            Button({ params = filters }, Modifier.fillMaxWidth(), enabled = !loading, content = applyFiltersButtonContent)
            // Only a report of one of the manual payment's media offers it.
            if (str(params, "kind") in setOf("bancolombia", "datafono")) OutlinedButton({ model.push(Page("manual_payment", "Pago manual", obj("kind" to str(params, "kind"), "branchID" to str(params, "branchID")))) }, Modifier.fillMaxWidth()) {
                Text("Registrar pago manual")
            }
        } else item { IconButton({ revision.intValue += 1 }, enabled = !loading, content = refreshIcon) }
        if (loading) item(content = loadingIndicatorItem)
        items(items.size, contentType = ReportItemContentType(NullContentType, items), itemContent = ReportItemContent(items, model, control))
        // The next page starts at the number of rows already shown.
        if (more) item { OutlinedButton({ scope.launch { load(items.size) } }, Modifier.fillMaxWidth(), enabled = !loading, content = loadMoreButtonContent) }
    }
    control.value?.let { item ->
        Confirm(str(item, "title"), if (str(item, "state") == "ON") "Se apagara este control." else "Se encendera este control.", { control.value = null }) {
            model.runTask { reportControlToggle(model, params, item, revision) }
        }
    }
}
