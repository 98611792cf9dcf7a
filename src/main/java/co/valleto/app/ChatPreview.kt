package co.valleto.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * External chats add a channel and branch line, leaving one line for the preview.
 */
@Composable internal fun ChatPreview(isInternal: Boolean, chat: Conversation) =
    Text(if (isInternal) chat.preview else "${channelLabel(chat.channel)} · ${chat.branchName}\n${chat.preview}", maxLines = 2, style = MaterialTheme.typography.bodySmall)
