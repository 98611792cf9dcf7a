package co.valleto.app

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// Restores the keep-screen-on flag and the system bars when the fullscreen timer leaves composition.
internal class ProviderTimerFullscreenDisposable(
    private val view: View,
    private val previousKeepScreenOn: Boolean,
    private val insets: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        // Restores the captured value rather than false, so a screen already kept on stays on.
        view.keepScreenOn = previousKeepScreenOn
        // With no controller, the bars are left as they are; keepScreenOn is still restored.
        insets?.show(WindowInsetsCompat.Type.systemBars())
    }
}
