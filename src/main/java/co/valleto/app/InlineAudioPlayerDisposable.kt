/*
 * Cleans up an inline audio player when its DisposableEffect leaves composition.
 */
package co.valleto.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class InlineAudioPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: InlineAudioPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed before release so the player's callbacks stop updating the
        // Compose state.
        player.removeListener(listener)
        player.release()
    }
}
