/*
 * Adds or removes one uid in the selected set to match the checked flag; repeating the same flag
 * changes nothing.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState

internal class SelectionToggle(
    private val uid: Int,
    private val selected: MutableState<Set<Int>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value = if (checked) selected.value + uid else selected.value - uid
    }
}
