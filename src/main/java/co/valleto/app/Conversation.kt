/*
 * Models one chat list entry: either a channel conversation identified by branch and number, or an
 * internal thread identified by thread id. Each kind has a companion factory that reads its own
 * JSON shape, and fields() returns the matching identifying keys.
 */
package co.valleto.app

import org.json.JSONObject

data class Conversation(
    val id: String,
    val title: String,
    val branch: Int = 0,
    val number: String = "",
    val branchName: String = "",
    val thread: Int = 0,
    val unread: Boolean = false,
    val preview: String = "",
    val client: Int = 0,
    val readOnly: Boolean = false,
    val avatar: String = "",
    val initials: String = "",
    val online: Boolean = false,
    val channel: String = ""
) {
    /**
     * whatsapp() never sets thread, so its entries are never internal. An internal JSON without
     * thread_id also lands on 0 here.
     */
    val internal get() = thread > 0
    val instagram: Boolean get() = channel == "instagram" || number.endsWith("@instagram")
    fun fields() = if (internal) obj("threadID" to thread) else obj("branchID" to branch, "number" to number)

    companion object {
        // preview holds the JSON "date" value. Internal-only fields such as readOnly and avatar
        // keep their defaults.
        fun whatsapp(json: JSONObject) = Conversation(
            id = json.str("id"),
            title = json.str("name"),
            branch = json.optInt("branchID"),
            number = json.str("number"),
            branchName = json.str("branchName"),
            unread = json.optBoolean("unread"),
            preview = json.str("date"),
            client = json.optInt("clientID"),
            channel = json.str("channel")
        )

        // The id is "internal:" plus the thread id, so thread 42 gives "internal:42". unread is
        // true only for a positive unread_count.
        fun internal(json: JSONObject) = Conversation(
            id = "internal:${json.optInt("thread_id")}",
            title = json.str("title"),
            thread = json.optInt("thread_id"),
            unread = json.optInt("unread_count") > 0,
            preview = json.str("preview"),
            readOnly = json.optBoolean("read_only"),
            avatar = json.str("avatar"),
            initials = json.str("initials"),
            online = json.optBoolean("other_online")
        )
    }
}
