package co.valleto.app

import org.json.JSONObject

/**
 * A missing "id" reads as 0, so such messages share one id when merged.
 */
data class Message(val json: JSONObject) {
    val id: Long = json.optLong("id")
    val outgoing: Boolean = json.optBoolean("outgoing")
    val kind: String = json.str("kind")
    val body: String = json.str("body")
    val caption: String = json.str("caption")
    val systemNotice: Boolean
        get() = json.str("kind") == "system" && json.str("providerID").startsWith("contact_verified_")
    val channel: String
        get() = json.str("channel")
    val timelineCursor: String
        get() = json.str("timelineCursor")
    val image: Boolean
        get() = kind in setOf("image", "jpeg", "sticker", "wallet_pass")
    val audio: Boolean
        get() = kind in setOf("audio", "voice", "ptt")
    val media: Boolean
        get() = image || kind in setOf("file", "document", "audio", "voice", "ptt", "video")
    val fileName: String
        get() = json.str("fileName").ifBlank { if (image) "imagen-$id.png" else "archivo-$id" }
    val summary: String
        get() = if (media) caption.ifBlank { if (image) "Imagen" else fileName } else body
    /** The message's own key on the server, used to acknowledge it or quote it; blank if none. */
    val identity: String
        get() = json.str("identity")

    /**
     * Whether a reply can quote this message: system messages never, and a message from another
     * channel than the reply's (WhatsApp or Instagram) neither. A message without a channel fits
     * either.
     */
    fun isQuotable(isInstagram: Boolean): Boolean =
        kind != "system" && (channel.isBlank() || channel == if (isInstagram) "instagram" else "whatsapp")
}
