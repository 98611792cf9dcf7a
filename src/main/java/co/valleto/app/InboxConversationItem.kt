/*
 * Draws one conversation row in a lazy list as a clickable list item with a title, preview, avatar
 * and unread badge, followed by an inset divider. Tapping the row runs OpenChatAction for this
 * model and conversation. isInternal goes only to the preview and the avatar, so it can change how
 * those two parts look.
 */
package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.InboxConversationItem(
    index: Int,
    items: List<Conversation>,
    model: AppModel,
    isInternal: Boolean
) {
    val conversation = items[index]
    ListItem(
        headlineContent = { ChatTitle(conversation) },
        modifier = Modifier.clickable(onClick = OpenChatAction(model, conversation)),
        supportingContent = { ChatPreview(isInternal, conversation) },
        leadingContent = { ChatAvatar(isInternal, conversation, model) },
        trailingContent = { UnreadBadge(conversation) }
    )
    // The divider starts 64 dp in from the start edge and uses the outline-variant colour with its
    // alpha set to 0.4.
    HorizontalDivider(
        modifier = Modifier.padding(start = 64.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
    )
}
