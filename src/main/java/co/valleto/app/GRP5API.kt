/*
 * Defines the client contract for the backend: login, reads, mutations, media fetches returning
 * bytes with a string, and clearing state. verifyLogin layers an identity check on top of login.
 */
package co.valleto.app

import org.json.JSONObject

interface GRP5API {
    val token: String?
    suspend fun login(username: String, password: String): JSONObject
    suspend fun request(action: String, fields: JSONObject = JSONObject()): JSONObject
    suspend fun mutate(action: String, fields: JSONObject): JSONObject
    suspend fun media(action: String, fields: JSONObject): Pair<ByteArray, String>
    fun clear()

    /**
     * Logs in again and throws ApiFailure 403 when the payload's user id differs from
     * expectedUserID, e.g. 7 against 9.
     */
    suspend fun verifyLogin(username: String, password: String, expectedUserID: Int) =
        login(username, password).also { payload ->
            if (payload.child("user").optInt("id") != expectedUserID) throw ApiFailure(403, "Las credenciales no corresponden a esta cuenta.")
        }
}
