package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Advances a plan batch by one step: sends current's id and its completed count as the cursor,
 * then stores the returned batch, which may be null.
 */
internal class PlanBatchStep(private val model: AppModel, private val current: JSONObject, private val batch: MutableState<JSONObject?>) : suspend () -> Unit {
    override suspend fun invoke() {
        val out = model.outboundBusiness("plan_batch_step", obj("batchID" to str(current, "id"), "cursor" to current.optInt("completed")))
        batch.value = out.optJSONObject("batch")
    }
}
