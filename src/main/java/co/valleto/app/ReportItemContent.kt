package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/**
 * Composes one list row for the item at an index.
 */
internal fun ReportItemContent(
    items: List<*>,
    model: AppModel,
    control: MutableState<JSONObject?>,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        // Every element must be a JSONObject; any other element throws ClassCastException when its
        // row is composed.
        val item = items[index] as JSONObject
        ListItem(
            headlineContent = { headline(item) },
            supportingContent = { supporting(item) },
            trailingContent = { trailing(item, model, control) },
        )
    }

@Composable
private fun headline(item: JSONObject) = Text(str(item, "title"))

/**
 * A blank detail leaves the supporting line empty.
 */
@Composable
private fun supporting(item: JSONObject) {
    if (str(item, "detail").isNotBlank()) Text(str(item, "detail"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * A control row (one with a state) shows a switch that is on only for exactly "ON"; flipping it
 * does not send anything, it puts the item in control for the screen to confirm. Any other
 * row shows its value.
 */
@Composable
private fun trailing(item: JSONObject, model: AppModel, control: MutableState<JSONObject?>) {
    if (item.has("state")) Switch(checked = str(item, "state") == "ON", onCheckedChange = { control.value = item }, enabled = !model.busy)
    else Text(str(item, "value"), fontWeight = FontWeight.SemiBold)
}
