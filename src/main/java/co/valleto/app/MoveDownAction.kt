/*
 * Moves the item at index one place later, writing a fresh list back to the state.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class MoveDownAction(
    private val index: Int,
    private val arranged: MutableState<List<JSONObject>>
) : () -> Unit {
    override fun invoke() {
        // With 3 items, index 2 is last and stays put.
        if (index < arranged.value.lastIndex) {
            val updated = arranged.value.toMutableList()
            updated.add(index + 1, updated.removeAt(index))
            arranged.value = updated
        }
    }
}
