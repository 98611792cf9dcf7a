package co.valleto.app

import org.json.JSONObject

internal suspend fun quickSend(model: AppModel, n: JSONObject) {
    model.mutateOutboundBusiness("quick_send", obj("menuID" to n.optInt("id")))
    // Reached only if the send call returns without throwing.
    model.returnToChat("Respuesta enviada.")
}
