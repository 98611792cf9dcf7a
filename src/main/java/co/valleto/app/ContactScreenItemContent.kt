package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ContactScreenItemContent(
    private val items: List<JSONObject>,
    private val model: AppModel,
    private val state: MutableState<JSONObject?>,
    private val selected: MutableState<JSONObject?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        // Enabled only when the current state exists with canLink true and the model is not busy.
        // The click handler is remembered per contact and is not rebuilt on recomposition.
        ActionRow(str(contact, "name") + "\n" + str(contact, "phone") + " · " + str(contact, "legal_id"), Icons.Default.Link, state.value?.let { it: JSONObject ->
            if (it.optBoolean("canLink")) true else false
        } ?: false && !model.busy, remember(contact) { ContactScreenRowClick(contact, selected) })
    }
}
