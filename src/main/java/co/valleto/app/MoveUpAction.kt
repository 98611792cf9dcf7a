/*
 * Moves the item at index one place earlier, writing a fresh list back to the state.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class MoveUpAction(
    private val index: Int,
    private val arranged: MutableState<List<JSONObject>>
) : () -> Unit {
    override fun invoke() {
        // Index 0 stays put.
        if (index > 0) {
            val updated = arranged.value.toMutableList()
            updated.add(index - 1, updated.removeAt(index))
            arranged.value = updated
        }
    }
}
