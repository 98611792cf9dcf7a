/*
 * Saves a gift form through model. Editing sends gift_update, drops the form and returns to chat.
 * Creating stores the new gift, sends its PDF, image and notice, then drops the form.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GiftFormSave(private val edit: Boolean, private val model: AppModel, private val fields: JSONObject, private val key: String, private val created: MutableState<JSONObject?>) : suspend () -> Unit {
    override suspend fun invoke() {
        if (edit) {
            model.mutateBusiness("gift_update", fields)
            model.forms.remove(key)
            model.returnToChat("Bono actualizado.")
            return
        }
        val gift: JSONObject = model.mutateBusiness("gift_create", fields)
        created.value = gift
        // The form keeps the created gift until sendRecord finishes, because an exception from
        // sendRecord skips the removal below.
        model.forms[key] = merged(fields, obj("created" to created.value))
        val giftID = created.value!!.optInt("giftID")
        model.sendRecord("gifts", giftID, listOf("pdf", "image", "notice"))
        model.forms.remove(key)
    }
}
