/*
 * Sends the PDF, image and notice for the gift already held in created, then removes the form
 * under key; created must be non-null.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GiftFormSendRecord(private val model: AppModel, private val key: String, private val created: MutableState<JSONObject?>) : suspend () -> Unit {
    override suspend fun invoke() {
        val giftID = created.value!!.optInt("giftID")
        model.sendRecord("gifts", giftID, listOf("pdf", "image", "notice"))
        model.forms.remove(key)
    }
}
