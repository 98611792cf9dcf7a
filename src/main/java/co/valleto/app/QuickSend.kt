/*
 * Sends the quick menu node by its id, then returns to chat.
 */
package co.valleto.app

import org.json.JSONObject

internal suspend fun quickSend(model: AppModel, node: JSONObject) {
    model.mutateOutboundBusiness("quick_send", obj("menuID" to node.optInt("id")))
    model.returnToChat("Respuesta enviada.")
}
