package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Flags or unflags the mail on the server, then shows the mail with the flag flipped.
 */
suspend fun toggleMailFlag(model: AppModel, accountID: Int, folder: String, uid: Int, mail: JSONObject, messageState: MutableState<JSONObject>) {
    val operation = if (mail.optBoolean("flagged")) "unflag" else "flag"
    // If this call throws, the shown state is left untouched.
    model.api.mutate("mail_action", obj("accountID" to accountID, "folder" to folder, "uid" to uid, "operation" to operation))
    // Flips the passed-in value; no server reply is read.
    messageState.value = merged(mail, obj("flagged" to !mail.optBoolean("flagged")))
}
