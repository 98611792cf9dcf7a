/*
 * Builds a SIP phone account from JSON, throwing when any field is unexpected. It then renders the
 * account's registration string and decides which peers it accepts. Acceptance depends on the
 * lines' prefixes and queues, which parse checks.
 */
package co.valleto.app

import org.json.JSONObject

class PhoneAccount(
    val extension: String,
    private val password: String,
    val lines: List<PhoneLine>,
) {
    /**
     * Builds one registration string that uses the extension as both user and auth user, a TLS
     * outbound proxy, regint 120 and DTLS-SRTP media.
     */
    fun registration(): String {
        val secureServer = "sip:sip.voip.example:5061;transport=tls"
        return "<sip:$extension@www.voip.example;transport=tls>;auth_user=$extension;auth_pass=$password;outbound=\"$secureServer\";regint=120;sipnat=outbound;medianat=stun;natpinhole=yes;mediaenc=dtls_srtp;rtcp_mux=yes;audio_codecs=PCMU/8000/1,PCMA/8000/1;stunserver=\"stun:stun.l.google.com:19302\""
    }

    // Accepts three-digit extensions, or numbers dialed through the prefix of a line that has a queue.
    fun accepts(peer: String): Boolean {
        // Takes the user part between sip: or sips: and @; a peer with no such part is refused.
        val dialed = Regex("sips?:([^@;>]+)@").find(peer)?.groupValues?.get(1) ?: return false
        if (dialed.matches(Regex("[0-9]{3}"))) return true
        return lines.any { it.queue.isNotEmpty() && dialed.matches(Regex(Regex.escape(it.prefix) + "57[0-9]{10}")) }
    }

    companion object {
        fun parse(json: JSONObject): PhoneAccount {
            val extension = json.str("extension")
            val password = json.str("password")
            require(extension.matches(Regex("[6-8][0-9]{2}")) && password.matches(Regex("[A-Za-z0-9!]{10,80}")))
            require(json.str("domain") == "www.voip.example" && json.str("proxy") == "sip:sip.voip.example:5061;transport=tls")
            // Each line id must carry its expected dial prefix.
            val fixedPrefixes = mapOf(1 to "883", 2 to "881", 3 to "882", 4 to "884", 5 to "885")
            val lines = json.arr("lines").map {
                val id = it.optInt("id")
                require(fixedPrefixes[id] == it.str("prefix"))
                // externalCallsReady is true only when both canCall and externalCallsReady are
                // set; optBoolean reads an absent flag as false.
                PhoneLine(
                    id = id, name = it.str("name"), color = it.str("color"), prefix = it.str("prefix"),
                    queue = it.str("queue"), externalCallsReady = it.optBoolean("canCall") && it.optBoolean("externalCallsReady"),
                )
            }
            // Rejects repeated ids, for example two lines with id 2.
            require(lines.map { it.id }.distinct().size == lines.size)
            return PhoneAccount(extension, password, lines)
        }
    }
}
