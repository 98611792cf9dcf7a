/*
 * Cancels the currently held gift motif batch through the business mutation, stores the returned
 * batch, shows any failure as an error message and always clears the loading flag.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun cancelGiftMotifBatch(
    model: AppModel,
    batch: MutableState<JSONObject?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        val selected = giftMotifsScreenBatch(batch)!!
        val result = model.mutateBusiness("gift_motif_batch_cancel", obj("batchID" to str(selected, "id")))
        giftMotifsScreenSetBatch(batch, result.optJSONObject("batch"))
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as an error.
        throw e
    } catch (e: Exception) {
        giftMotifsScreenSetError(error, e.appErrorMessage())
    } finally {
        giftMotifsScreenSetLoading(loading, false)
    }
}
