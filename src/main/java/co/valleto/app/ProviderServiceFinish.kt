/*
 * Finishing a service takes two steps. First the handler sets detail to the row merged with a
 * finish flag. Then the suspend call posts the mutation, stores the new status, clears detail and
 * resyncs timer alerts.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProviderServiceFinish(
    private val row: JSONObject,
    private val detail: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = merged(row, obj("finish" to true))
    }
}

suspend fun finishProviderService(
    model: AppModel,
    row: JSONObject,
    status: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>
) {
    status.value = model.api.mutate("provider_service_finish", obj("assignmentID" to row.optInt("id")))
    detail.value = null
    ProviderTimerAlerts.sync(model.getApplication(), child(status.value!!, "profile").optInt("employeeID"), arr(status.value!!, "assignments"))
}
