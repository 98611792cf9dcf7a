/*
 * Switches selection mode on and adds one uid to the selected set; a uid that is already there is
 * kept only once.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState

internal class EnterSelectMode(
    private val uid: Int,
    private val selectMode: MutableState<Boolean>,
    private val selected: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        selectMode.value = true
        selected.value += uid
    }
}
