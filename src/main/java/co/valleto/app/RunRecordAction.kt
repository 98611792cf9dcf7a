/*
 * Runs one record action: the two send actions share the record as a PDF or an image, and any
 * other action goes out as a confirmed business mutation.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun runRecordAction(
    action: String,
    model: AppModel,
    kind: String,
    id: Int,
    preview: MutableState<JSONObject?>,
    reason: MutableState<String>,
) {
    if (action == "send_pdf" || action == "send_image") {
        model.sendRecord(kind, id, listOf(if (action == "send_pdf") "pdf" else "image"))
    } else {
        val body = obj(
            "recordID" to id,
            "confirmed" to true,
            "quoteID" to (preview.value?.str("quoteID") ?: ""),
            "reason" to reason.value
        )
        val result = model.mutateBusiness(action, body)
        // Only pos_delete and pos_refund mark reservation eligibility invalid.
        if (action == "pos_delete" || action == "pos_refund") model.invalidateReservationEligibility()
        // A blank notice falls back to a fixed completion message.
        model.returnToChat(result.str("notice").ifBlank { "Operacion completada." })
    }
}
