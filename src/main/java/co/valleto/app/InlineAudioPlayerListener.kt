/*
 * Mirrors an ExoPlayer's events into Compose state. playing follows every isPlaying change, and
 * reaching STATE_READY sets the ready flag and stores the duration.
 */
package co.valleto.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class InlineAudioPlayerListener(
    private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val ready: MutableState<Boolean>,
    private val duration: MutableLongState
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        // ready is only ever set to true here, and every other state leaves ready and duration
        // unchanged.
        if (state == Player.STATE_READY) {
            ready.value = true
            // ExoPlayer reports C.TIME_UNSET, a negative value, while the duration is unknown, so
            // that case is stored as 0.
            duration.longValue = player.duration.coerceAtLeast(0L)
        }
    }
}
