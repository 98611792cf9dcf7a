package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Makes row the current category when clicked.
 */
private class PlanCategoryClick(private val row: JSONObject, private val category: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() { category.value = row }
}
