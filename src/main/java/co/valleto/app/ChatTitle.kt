package co.valleto.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/**
 * Unread chats use a bold title; long titles end in an ellipsis.
 */
@Composable internal fun ChatTitle(chat: Conversation) =
    Text(chat.title, fontWeight = if (chat.unread) FontWeight.Bold else FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
