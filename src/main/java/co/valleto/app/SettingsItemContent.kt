package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import org.json.JSONObject

class SettingsItemContent(
    private val `$items`: List<Any?>,
    private val model: AppModel
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // Every item must be a JSONObject, or this cast throws.
        val item: JSONObject = `$items`[i] as JSONObject
        ListItem(
            headlineContent = SettingsItemHeadline(item),
            supportingContent = SettingsItemSupporting(item),
            leadingContent = SettingsItemLeading(item),
            trailingContent = SettingsItemTrailing(model, item)
        )
        // A divider follows each item, in the outline variant color at 0.5 alpha.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
