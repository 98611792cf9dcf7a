package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * On click, clears the whole-category flag and makes item the only selected entry, replacing any
 * earlier selection.
 */
private class PlanItemSelect(private val item: JSONObject, private val wholeCategory: MutableState<Boolean>, private val selected: MutableState<List<JSONObject>>) : () -> Unit {
    override fun invoke() {
        wholeCategory.value = false
        selected.value = listOf(item)
    }
}
