/*
 * Click handler that stores its motif as the one to preview.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class PreviewClickAction(
    val motif: JSONObject,
    val preview: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        giftMotifsScreenSetPreview(preview, motif)
    }
}
