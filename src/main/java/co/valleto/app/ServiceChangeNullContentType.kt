/*
 * Gives every service change row the same null content type.
 */
package co.valleto.app

import org.json.JSONObject

/**
 * Always yields null for every item, including a null one.
 */
internal object ServiceChangeNullContentType : (JSONObject?) -> Any? {
    override fun invoke(item: JSONObject?): Any? = null
}
