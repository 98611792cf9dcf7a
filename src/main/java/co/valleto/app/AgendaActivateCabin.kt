/*
 * Callable that, when invoked, stores its agenda row in the shared activate state.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class AgendaActivateCabin(
    private val row: JSONObject,
    private val activateState: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        activateState.value = row
    }
}
