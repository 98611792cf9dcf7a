/*
 * Renders a compact list item per JSON row, with provider as headline and service, branch and date
 * joined on one supporting line.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * The item comes only from the index, which must lie within the bounds of items.
 */
private class PdsRowListItem(private val items: List<JSONObject>) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(scope: LazyItemScope, index: Int) { val item = items[index]; ListItem(headlineContent = { PdsRowHeadline(item) }, supportingContent = { PdsRowSupporting(item) }) } }

@Composable
private fun PdsRowHeadline(item: JSONObject) {
    Text(item.str("provider"))
}

// Service, then branch and date, as in the full row.
@Composable
private fun PdsRowSupporting(item: JSONObject) {
    Text("${item.str("service")} · ${item.str("branch")} · ${item.str("date")}")
}
