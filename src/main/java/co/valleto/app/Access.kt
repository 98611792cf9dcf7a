package co.valleto.app

import org.json.JSONObject

/** Reads the session's access flags. */
object Access {
    /** Home and menu are always open; the chat and phone tabs follow their access flags. */
    fun permittedTab(access: JSONObject, tab: String): Boolean = when (tab) {
        "home", "menu" -> true
        "whatsapp" -> access.optBoolean("whatsapp")
        "internal" -> access.optBoolean("internalChat")
        "phone" -> access.optBoolean("phone")
        else -> false
    }

    /** A module is open when its domain's access object flags its id, as in {"administration": {"7": true}}. */
    fun module(access: JSONObject, domain: String, moduleID: String): Boolean =
        moduleID.isNotBlank() && access.child(domain).optBoolean(moduleID)
}
