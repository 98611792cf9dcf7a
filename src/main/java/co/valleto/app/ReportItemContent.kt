package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Composes one list row for the item at an index.
 */
internal class ReportItemContent(
    private val items: List<*>,
    private val model: AppModel,
    private val controlDelegate: MutableState<*>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a JSONObject; any other element throws ClassCastException when its
        // row is composed.
        val item = items[index] as JSONObject
        ListItem(
            headlineContent = { headline(item) },
            supportingContent = { supporting(item) },
            trailingContent = { trailing(item, model, controlDelegate) },
        )
    }
}
