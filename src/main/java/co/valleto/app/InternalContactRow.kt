package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

/** A colleague from the internal inbox; a tap opens (or starts) the chat with them. */
@Composable
fun InternalContactRow(model: AppModel, person: JSONObject) {
    ListItem(
        headlineContent = { Text(str(person, "name")) },
        modifier = Modifier.clickable(enabled = !model.busy) { model.runTask { openInternalContact(model, person) } },
        supportingContent = str(person, "role").takeIf { it.isNotBlank() }?.let { role -> { Text(role) } },
        leadingContent = { RemoteAvatar(str(person, "avatar"), str(person, "name"), online = person.optBoolean("online")) }
    )
}
