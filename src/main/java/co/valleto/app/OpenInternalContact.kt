/*
 * Asks the API to open an internal thread for the person's employee ID and opens the returned
 * thread as a chat.
 */
package co.valleto.app

import org.json.JSONObject

internal suspend fun openInternalContact(model: AppModel, person: JSONObject) {
    // optInt gives 0 when employee_id is missing or not numeric.
    val response = model.api.request("internal_open", obj("employeeID" to person.optInt("employee_id")))
    model.openChat(Conversation.internal(response.child("thread")))
}
