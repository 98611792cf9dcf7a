package co.valleto.app

import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Plays a chat audio message in place. The file is downloaded on the first play; later taps pause
 * and resume, and a finished audio starts again from the beginning. The player is released when
 * the row leaves the composition.
 */
@Composable
fun InlineAudioPlayer(model: AppModel, chat: Conversation, message: Message) {
    val context = LocalContext.current
    val playing = remember(message.id) { mutableStateOf(false) }
    val ready = remember(message.id) { mutableStateOf(false) }
    val duration = remember(message.id) { mutableLongStateOf(0L) }
    val player = remember(message.id) { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) {
        val listener = InlineAudioPlayerListener(playing, player, ready, duration)
        player.addListener(listener)
        InlineAudioPlayerDisposable(player, listener)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton({
            when {
                playing.value -> player.pause()
                ready.value -> {
                    if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                    player.play()
                }
                else -> model.runTask {
                    val file = MediaFiles.attachment(context, model, chat, message)
                    player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                    player.prepare()
                    player.play()
                }
            }
        }) {
            if (playing.value) Icon(Icons.Default.Pause, "Pausar") else Icon(Icons.Default.PlayArrow, "Reproducir")
        }
        val seconds = duration.longValue / 1000
        Text(if (ready.value) "Audio · ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}" else "Audio", style = MaterialTheme.typography.bodySmall)
    }
}
