package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

class SettingsItemContent(
    private val items: List<Any?>,
    private val model: AppModel
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every item must be a JSONObject, or this cast throws.
        val item: JSONObject = items[i] as JSONObject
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

/**
 * Rows of the per-branch notification settings: one branch of the session each.
 */
internal fun SettingsItemHeadline(item: JSONObject): @Composable () -> Unit = { Text(str(item, "name")) }

/**
 * City and address joined by " · "; a branch with neither has no supporting line.
 */
internal fun SettingsItemSupporting(item: JSONObject): (@Composable () -> Unit)? =
    listOf(str(item, "city"), str(item, "address")).filter(String::isNotBlank).joinToString(" · ")
        .takeIf(String::isNotBlank)?.let { text -> { Text(text, style = MaterialTheme.typography.bodySmall) } }

/**
 * The branch colour, with the same fallback as AppModel.branchColor.
 */
internal fun SettingsItemLeading(item: JSONObject): @Composable () -> Unit = { BranchCircle(str(item, "color", "#927B16"), 18) }

/**
 * On while the branch is among the notification branches. The switch waits for the preferences to
 * load and for a running save to finish; a change goes through AppModel.setNotificationBranch.
 */
internal fun SettingsItemTrailing(model: AppModel, item: JSONObject): @Composable () -> Unit = {
    Switch(
        checked = item.optInt("id") in model.notificationBranches,
        onCheckedChange = { model.setNotificationBranch(item.optInt("id"), it) },
        enabled = model.preferencesLoaded && !model.savingPreferences
    )
}
