/*
 * Callable that pushes an agenda detail page for one row, reading the city when invoked rather
 * than when built.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class AgendaDetailOpener(
    private val model: AppModel,
    private val row: JSONObject,
    private val city: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        model.push(Page("agenda_detail", "Ver mas", obj("cityID" to city.value, "recordID" to row.optInt("id"))))
    }
}
