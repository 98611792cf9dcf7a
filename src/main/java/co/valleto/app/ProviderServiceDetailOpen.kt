/*
 * Opens a service's detail view by storing its row in the shared detail state.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProviderServiceDetailOpen(
    private val row: JSONObject,
    private val detail: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = row
    }
}
