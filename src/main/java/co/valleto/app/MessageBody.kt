/*
 * Renders a message's text in bodyMedium and its caption in the smaller bodySmall style, each as a
 * single Text.
 */
package co.valleto.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The text of a message. */
@Composable
fun MessageBody(message: Message) {
    Text(message.body, style = MaterialTheme.typography.bodyMedium)
}

/** The caption under a message's attachment or text. */
@Composable
fun CaptionBody(message: Message) {
    Text(message.caption, style = MaterialTheme.typography.bodySmall)
}
