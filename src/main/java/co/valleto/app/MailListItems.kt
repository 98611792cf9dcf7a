package co.valleto.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// One row per mail: long press selects, tap opens (or toggles while selecting), followed by a divider.
@OptIn(ExperimentalFoundationApi::class)
fun LazyListScope.MailListItems(
    items: List<JSONObject>,
    model: AppModel,
    page: Page,
    selectMode: MutableState<Boolean>,
    selected: MutableState<Set<Int>>
) {
    items(items) { message ->
        val uid = message.optInt("uid")
        Row(
            modifier = Modifier.fillMaxWidth()
                .combinedClickable(onLongClick = remember(uid) { EnterSelectMode(uid, selectMode, selected) }, onClick = remember(uid, model, message, page) { MessageTapAction(uid, model, message, page, selectMode, selected) })
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox appears only while selecting, pushing the text to the right.
            if (selectMode.value) {
                Checkbox(checked = selected.value.contains(uid), onCheckedChange = remember(uid) { SelectionToggle(uid, selected) })
            }
            Column(modifier = Modifier.weight(1f)) {
                Row {
                    // A blank name falls back to the email; a missing "seen" reads as false, so
                    // the row shows bold as unread.
                    Text(if (str(child(message, "from"), "name").isBlank()) str(child(message, "from"), "email") else str(child(message, "from"), "name"), fontWeight = if (message.optBoolean("seen")) FontWeight.Normal else FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(mailDate(str(message, "date")), style = MaterialTheme.typography.labelSmall)
                }
                // A blank or missing subject shows the placeholder rather than an empty line.
                Text(if (str(message, "subject").isBlank()) "Sin asunto" else str(message, "subject"), fontWeight = if (message.optBoolean("seen")) FontWeight.Normal else FontWeight.SemiBold, maxLines = 1)
                Text(str(message, "preview"), maxLines = 2, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (message.optBoolean("hasAttachments")) {
                Icon(Icons.Default.AttachFile, null, modifier = Modifier.size(18.dp))
            }
        }
        HorizontalDivider()
    }
}
