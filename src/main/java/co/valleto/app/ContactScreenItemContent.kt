/*
 * Builds the row lambda for the contacts list. Each row shows the name, then phone and legal_id
 * joined by a dot, and a click stores that contact in selected.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The boolean given to ActionRow is canLink of state.value (false when state.value is null) and
 * not model.busy, because elvis binds tighter than &&.
 */
fun ContactScreenItemContent(
    items: List<JSONObject>,
    model: AppModel,
    state: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val contact = items[index]
        ActionRow(str(contact, "name") + "\n" + str(contact, "phone") + " · " + str(contact, "legal_id"), Icons.Default.Link, state.value?.let { it: JSONObject ->
            if (it.optBoolean("canLink")) true else false
        } ?: false && !model.busy, remember(contact) { ContactScreenRowClick(contact, selected) })
    }

// Selecting a contact opens the link confirmation for it.
fun ContactScreenRowClick(contact: JSONObject, selected: MutableState<JSONObject?>): () -> Unit = { selected.value = contact }
