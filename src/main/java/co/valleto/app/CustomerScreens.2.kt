package co.valleto.app

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Click handler for a tab: makes the given key the selected one.
private fun selectTabAction(selectedTab: MutableState<String>, key: String): () -> Unit = {
    selectedTab.value = key
}

// Icon with a badge that shows the count stored under the key, when it is above zero.
@Composable
private fun BadgedIcon(icon: @Composable () -> Unit, counts: MutableState<JSONObject>, key: String) {
    // Only assigning a new object to counts.value redraws the badge; changing the JSONObject in
    // place does not.
    BadgedBox(
        badge = {
            val count = counts.value.optInt(key)
            if (count > 0) {
                // A missing or non-numeric key reads as 0, so it shows no badge, like a zero or
                // negative count.
                Badge { Text(count.toString()) }
            }
        }
    ) { icon() }
}
