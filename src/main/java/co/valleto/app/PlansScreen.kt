package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import co.valleto.app.ComposableSingletonsCommercialScreens as Labels

/**
 * The open chat's plans (Page "plans"): the categories and languages (plan_catalog), a category's plans
 * searched by name; one plan, or the whole category as a batch, is confirmed and sent (PlanSend). A batch
 * left pending goes on one step per "Continuar envio" (PlanBatchStep).
 */
@Composable
fun PlansScreen(model: AppModel) {
    val categories = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val languages = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val category = remember { mutableStateOf<JSONObject?>(null) }
    val language = remember { mutableStateOf("es") }
    val query = remember { mutableStateOf("") }
    val wholeCategory = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val batch = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) {
        try {
            val catalog = model.business("plan_catalog")
            categories.value = catalog.arr("categories")
            languages.value = catalog.arr("languages")
            batch.value = catalog.optJSONObject("batch")
        } catch (error: Exception) { model.report(error) }
    }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { Select("Idioma", language.value, languages.value.map { it.str("id") to it.str("name") }) { language.value = it } }
        batch.value?.takeIf { it.str("status") == "pending" }?.let { pending ->
            item {
                Text("Planes enviados: ${pending.optInt("completed")} / ${pending.optInt("total")}")
                Button({ model.runTask(PlanBatchStep(model, pending, batch)) }, Modifier.fillMaxWidth(), enabled = !model.busy, content = Labels.continueSendingButtonText)
            }
        }
        val current = category.value
        if (current == null) {
            items(categories.value.size, PlanItemsKey({ "category:${(it as JSONObject).optInt("id")}" }, categories.value),
                PlanItemsContentType(PlanItemsNullContentType, categories.value)) { index -> PlanCategoryItem(index, categories.value, category) }
        } else {
            val plans = current.arr("items").filter { matches(it.str("name"), query.value) }
            item {
                TextButton({ category.value = null; query.value = "" }, content = Labels.categoriesButtonText)
                Text(current.str("name"), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = Labels.searchPlanText, leadingIcon = Labels.searchIcon, singleLine = true)
                Button({ selected.value = null; wholeCategory.value = true }, Modifier.fillMaxWidth(), enabled = !model.busy && current.arr("items").isNotEmpty(),
                    content = Labels.sendAllButtonText)
            }
            items(plans.size, PlanSendItemsKey({ "plan:${(it as JSONObject).optInt("id")}" }, plans),
                PlanSendItemsContentType(PlanSendItemsNullContentType, plans)) { index -> PlanSendItem(index, plans, model, wholeCategory, selected) }
        }
    }
    if (wholeCategory.value || selected.value != null) {
        val all = wholeCategory.value
        val items = if (all) category.value?.arr("items").orEmpty() else listOfNotNull(selected.value)
        val languageName = languages.value.firstOrNull { it.str("id") == language.value }?.str("name") ?: language.value
        Confirm(if (all) "Enviar todos los planes" else "Enviar plan", "${items.size} plan(es) en $languageName a ${model.conversation?.title.orEmpty()}.",
            { wholeCategory.value = false; selected.value = null }) { model.runTask { planSend(all, model, items, language, category, batch) } }
    }
}
