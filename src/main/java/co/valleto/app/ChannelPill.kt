package co.valleto.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The name shown for a chat channel. A blank channel is WhatsApp, the one chats had before
 * Instagram; an unknown one shows as sent, capitalised.
 */
fun channelLabel(channel: String): String = when (channel) {
    "", "whatsapp" -> "WhatsApp"
    "instagram" -> "Instagram"
    else -> channel.replaceFirstChar { it.uppercase() }
}

/** A small rounded label naming the channel a message came through. */
@Composable
fun ChannelPill(channel: String) {
    Surface(Modifier.padding(bottom = 4.dp), shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.tertiaryContainer) {
        Text(channelLabel(channel), Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}
