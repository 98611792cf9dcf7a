/*
 * Handles a tap on a message row. In selection mode, the tap toggles the message's uid in the
 * selected set. Otherwise, it pushes a mail_message page that carries the current page's fields
 * plus this uid.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class MessageTapAction(
    private val uid: Int,
    private val model: AppModel,
    private val message: JSONObject,
    private val page: Page,
    private val selectMode: MutableState<Boolean>,
    private val selected: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        if (selectMode.value) {
            selected.value = if (selected.value.contains(uid)) selected.value - uid else selected.value + uid
            // Returning here keeps a tap in selection mode from also opening the message.
            return
        }
        val subject = str(message, "subject")
        model.push(
            Page(
                "mail_message",
                subject.ifBlank { "Sin asunto" },
                merged(page.fields, obj("uid" to uid))
            )
        )
    }
}
