/*
 * Sends every draft recipient's payload in one bold_transfer_create request tagged with the
 * current requestID, then opens the payment order page for the created batch.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID

internal class BoldNewOrderSubmit(
    private val model: AppModel,
    private val recipients: SnapshotStateList<BoldDraftRecipient>,
    private val requestID: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // If this call throws, requestID keeps its value, so a retry sends the same ID.
        val response = model.api.request(
            "bold_transfer_create",
            obj(
                "requestID" to requestID.value,
                "items" to recipients.map(BoldDraftRecipient::payload),
            ),
        )
        // Once the order is created, the next one gets a new request ID
        requestID.value = UUID.randomUUID().toString()
        val order = response.child("order")
        // optInt yields 0 when the order has no numeric id.
        model.push(Page("bold_transfer_order", "Orden de pago", obj("batchID" to order.optInt("id"))))
    }
}
