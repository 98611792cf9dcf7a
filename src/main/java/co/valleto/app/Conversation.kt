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
     * Any positive thread ID marks an internal chat; WhatsApp ones keep the default 0.
     */
    val internal get() = thread > 0
    val instagram: Boolean get() = channel == "instagram" || number.endsWith("@instagram")
    /**
     * Internal chats are addressed by thread ID alone; others need branch and number together.
     */
    fun fields() = if (internal) obj("threadID" to thread) else obj("branchID" to branch, "number" to number)

    companion object {
        fun whatsapp(v: JSONObject) = Conversation(
            id = v.str("id"),
            title = v.str("name"),
            branch = v.optInt("branchID"),
            number = v.str("number"),
            branchName = v.str("branchName"),
            unread = v.optBoolean("unread"),
            preview = v.str("date"),
            client = v.optInt("clientID"),
            channel = v.str("channel")
        )

        // Thread 7 yields id "internal:7"; the prefix marks the id as internal.
        fun internal(v: JSONObject) = Conversation(
            id = "internal:${v.optInt("thread_id")}",
            title = v.str("title"),
            thread = v.optInt("thread_id"),
            unread = v.optInt("unread_count") > 0,
            preview = v.str("preview"),
            readOnly = v.optBoolean("read_only"),
            avatar = v.str("avatar"),
            initials = v.str("initials"),
            online = v.optBoolean("other_online")
        )
    }
}
