package co.valleto.app

import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable

/**
 * The badge is drawn only for unread chats; read chats emit nothing.
 */
@Composable internal fun UnreadBadge(chat: Conversation) { if (chat.unread) Badge() }
