/*
 * Builds the item lambda for a lazy list of outlined text fields, one per (field, label) pair.
 * Each field reads its text from the shared JSON state and sends edits through
 * ContactScreenFieldChange.
 */
package co.valleto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * The change callback is remembered per values, model, key and field, so a row reuses one lambda
 * until any of them changes. The index must lie within items.
 */
fun ContactScreenFieldItemContent(
    items: List<Pair<String, String>>,
    values: MutableState<JSONObject>,
    model: AppModel,
    key: String,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val (field, label) = items[index]
        OutlinedTextField(str(values.value, field), remember(values, model, key, field) { ContactScreenFieldChange(field, model, key, values) }, Modifier.fillMaxWidth(), label = remember(label) { ContactScreenLabel(label) })
    }

// Merges the typed value into the form under field and keeps the draft in model.forms under key.
fun ContactScreenFieldChange(field: String, model: AppModel, key: String, values: MutableState<JSONObject>): (String) -> Unit = { value ->
    values.value = merged(values.value, obj(field to value))
    model.forms[key] = values.value
}

fun ContactScreenLabel(label: String): @Composable () -> Unit = { Text(label) }
