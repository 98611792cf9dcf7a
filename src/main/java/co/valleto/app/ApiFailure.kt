package co.valleto.app

import org.json.JSONObject

/** A failed call: the HTTP-like status, the text to show, and the server's JSON body if any. */
class ApiFailure(val status: Int, override val message: String, val payload: JSONObject? = null) : Exception(message)
