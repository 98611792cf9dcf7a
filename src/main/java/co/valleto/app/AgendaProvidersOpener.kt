/*
 * Callable that pushes the provider-assignment page for one agenda row, flagged as coming from the
 * agenda and using the city selected when invoked.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class AgendaProvidersOpener(
    private val model: AppModel,
    private val row: JSONObject,
    private val city: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        model.push(
            Page(
                "reservation_providers",
                "Asignar prestadoras",
                obj(
                    "agenda" to true,
                    "cityID" to city.value,
                    "recordID" to row.optInt("id")
                )
            )
        )
    }
}
