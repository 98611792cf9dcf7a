/*
 * Sends the voip_call API request for the given call ID and returns the server's JSON response as
 * is.
 */
package co.valleto.app

import org.json.JSONObject

internal class PhoneStoreReceiveVoipPushResponse(
    private val store: PhoneStore,
    private val normalizedID: String
) {
    suspend fun invoke(): JSONObject {
        return store.api.request("voip_call", obj("callID" to normalizedID))
    }
}
