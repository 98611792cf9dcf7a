/*
 * Sends the voip_ready API request for one call ID and returns the server's JSON response as is.
 */
package co.valleto.app

import org.json.JSONObject

internal class PhoneStoreMarkVoipReadyResponse(
    private val store: PhoneStore,
    private val id: String
) {
    suspend fun invoke(): JSONObject {
        return store.api.request("voip_ready", obj("callID" to id))
    }
}
