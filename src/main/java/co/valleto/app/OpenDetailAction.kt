/*
 * Opens an item's detail by storing it in the shared detail state.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenDetailAction(
    private val item: JSONObject,
    private val detail: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        detail.value = item
    }
}
