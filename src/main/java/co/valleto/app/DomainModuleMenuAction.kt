/*
 * Opens an employee page titled with the module's title, passing the given domain and the module's
 * id as its parameters.
 */
package co.valleto.app

import org.json.JSONObject

internal class DomainModuleMenuAction(
    private val model: AppModel,
    private val module: JSONObject,
    private val domain: String,
) : () -> Unit {
    override fun invoke() {
        model.push(
            Page(
                "employee",
                str(module, "title"),
                obj("domain" to domain, "module" to str(module, "id"))
            )
        )
    }
}
