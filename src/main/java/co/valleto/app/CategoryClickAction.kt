/*
 * Click handler that makes its category JSON object the selected category.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CategoryClickAction(
    val item: JSONObject,
    val selectedCategory: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        giftMotifsScreenSetCategory(selectedCategory, item)
    }
}
