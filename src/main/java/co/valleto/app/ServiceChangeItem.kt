/*
 * Renders one lazy-list row for a service-change candidate: a list item with a divider below it.
 * The JSON item at the index supplies the source ID, which goes with the shared selection and
 * quantity states to the trailing slot.
 */
package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class ServiceChangeItem(
    private val items: List<JSONObject>,
    private val model: AppModel,
    private val sourceIdState: MutableState<String>,
    private val quantitiesState: MutableState<MutableMap<String, Int>>,
) : (@Composable (LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val source = serviceChangeCandidateID(item)
        // Clickable only if the item's eligible flag is true and the model isn't busy; optBoolean
        // treats a missing key as false.
        val rowModifier = Modifier.clickable(
            enabled = item.optBoolean("eligible") && !model.busy,
            onClick = remember(sourceIdState, source) {
                ServiceChangeCandidateClick(source, sourceIdState)
            },
        )
        ListItem(
            headlineContent = { ServiceChangeHeadline(item) },
            modifier = rowModifier,
            supportingContent = { ServiceChangeSupporting(item) },
            trailingContent = { ServiceChangeTrailing(source, sourceIdState, item, quantitiesState) },
        )
        HorizontalDivider()
    }
}
