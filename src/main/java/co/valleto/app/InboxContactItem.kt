/*
 * Renders the contact at a list index as an internal contact row.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

@Composable
internal fun LazyItemScope.InboxContactItem(
    index: Int,
    items: List<JSONObject>,
    model: AppModel
) {
    // An index outside items throws IndexOutOfBoundsException.
    val person = items[index]
    InternalContactRow(model, person)
}
