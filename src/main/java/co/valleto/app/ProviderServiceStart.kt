/*
 * Starts a provider service on click by running a task that posts the start mutation for the row's
 * assignment id and stores the returned status.
 */
package co.valleto.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProviderServiceStart(
    private val model: AppModel,
    private val row: JSONObject,
    private val status: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        model.runTask {
            val response = model.api.mutate(
                "provider_service_start",
                obj("assignmentID" to row.optInt("id")),
            )
            status.value = response
            val context: Context = model.getApplication()
            val employeeId = child(status.value!!, "profile").optInt("employeeID")
            // Alerts are resynced from the fresh response, so they match the assignment list the
            // server returned.
            ProviderTimerAlerts.sync(context, employeeId, arr(status.value!!, "assignments"))
        }
    }
}
