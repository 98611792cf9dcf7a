/*
 * Opens a report page titled with the city's name that requests the app_control_state action
 * filtered by the city's id.
 */
package co.valleto.app

import org.json.JSONObject

internal class CityStateMenuAction(
    private val model: AppModel,
    private val city: JSONObject,
) : () -> Unit {
    override fun invoke() {
        model.push(
            Page(
                "report",
                str(city, "name"),
                obj("action" to "app_control_state", "params" to obj("city" to str(city, "id")))
            )
        )
    }
}
