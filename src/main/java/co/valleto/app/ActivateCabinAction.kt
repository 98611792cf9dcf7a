/*
 * Sends one confirmed "activate" cabin mutation for the row's id and revision in the given city,
 * and stores the reply message as the model's notice.
 */
package co.valleto.app

import org.json.JSONObject

internal class ActivateCabinAction(
    private val model: AppModel,
    private val row: JSONObject,
    private val city: String,
    private val bumpRevision: () -> Unit
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val response = model.api.mutate(
                "agenda_cabin",
                obj(
                    "cityID" to city,
                    "recordID" to row.optInt("id"),
                    "revision" to str(row, "revision"),
                    "operation" to "activate",
                    "confirmed" to true
                )
            )
            model.notice = str(response, "message")
        } finally {
            // In finally, so the revision bump happens even when mutate throws.
            bumpRevision()
        }
    }
}
