/*
 * Opens the bold_transfers page for a module only when the user has administration access to it;
 * otherwise reports a 403 failure.
 */
package co.valleto.app

import org.json.JSONObject

internal class ModuleAccessMenuAction(
    private val model: AppModel,
    private val module: JSONObject,
) : () -> Unit {
    override fun invoke() {
        if (Access.module(model.access, "administration", str(module, "id")))
            model.push(Page("bold_transfers", str(module, "title")))
        else
            model.report(ApiFailure(403, "No tienes permiso para abrir este modulo."))
    }
}
