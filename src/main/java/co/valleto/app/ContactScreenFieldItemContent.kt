package co.valleto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

class ContactScreenFieldItemContent(
    private val items: List<Pair<String, String>>,
    private val values: MutableState<JSONObject>,
    private val model: AppModel,
    private val key: String,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each pair holds the JSON field name first, then its label.
        val (field, label) = items[index]
        // The change handler is remembered and rebuilt only when values, model, key or field
        // change. The label is remembered per label string.
        OutlinedTextField(str(values.value, field), remember(values, model, key, field) { ContactScreenFieldChange(field, model, key, values) }, Modifier.fillMaxWidth(), label = remember(label) { ContactScreenLabel(label) })
    }
}
