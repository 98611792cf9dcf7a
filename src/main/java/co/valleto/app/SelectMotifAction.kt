/*
 * Click handler that turns on single mode and replaces the selection with a list holding only its
 * motif.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectMotifAction(
    val motif: JSONObject,
    val single: MutableState<Boolean>,
    val selection: MutableState<List<JSONObject>>
) : () -> Unit {
    override fun invoke() {
        giftMotifsScreenSetSingle(single, true)
        giftMotifsScreenSetSelection(selection, listOf(motif))
    }
}
