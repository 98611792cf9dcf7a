// A stand-in for the app's back end, which can't be had here: not the real server. It answers the
// JSON actions that the app's jobs send, with the fields the app reads, from in-memory state seeded
// from seed.json beside it. Run it alone with `main` (it prints its endpoint) or start it in a test.
package co.valleto.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(seed: JSONObject = JSONObject(File(System.getProperty("valleto.seed", "stubs/server/seed.json")).readText())) {
    class Failure(val status: Int, message: String) : Exception(message)

    private val state = JSONObject(seed.toString())
    private val sessions = mutableMapOf<String, Int>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    val endpoint: String get() = "http://127.0.0.1:${server!!.address.port}/app/chat/native_api.php"

    fun start(port: Int = 0): StandInServer = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/app/chat/native_api.php") { exchange -> answer(exchange) }
            start()
        }
    }

    fun stop() { server?.stop(0) }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            200 to handle(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)), exchange.requestHeaders.getFirst("X-GRP5-Session"))
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.message)
        } catch (error: Exception) {
            400 to JSONObject().put("error", "Solicitud invalida.")
        }
        val media = if (status == 200) body.optString("mediaData") else ""
        val bytes = if (media.isNotEmpty()) java.util.Base64.getDecoder().decode(media) else body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (media.isNotEmpty()) "application/octet-stream" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    fun handle(request: JSONObject, token: String?): JSONObject {
        val action = request.optString("action")
        if (action == "login") return login(request)
        val userID = sessions[token] ?: throw Failure(401, "Tu sesion vencio. Inicia sesion de nuevo.")
        val user = objects("users").first { it.optInt("id") == userID }
        return when (action) {
            "app_version" -> state.getJSONObject("versionPolicy")
            "session" -> session(user)
            "logout" -> JSONObject().put("ok", sessions.remove(token) != null)
            "app_access" -> JSONObject().put("access", user.getJSONObject("access"))
            "chat_counts" -> JSONObject().put("unreadCount", conversations(user, "active").count { it.optBoolean("unread") })
            "inbox" -> JSONObject().put("conversations", JSONArray(conversations(user, request.optString("filter", "active"))))
            "internal_inbox" -> internalInbox(user)
            "mail_counts" -> JSONObject().put("unread", objects("mail").count { it.optInt("to") == userID && it.optBoolean("unread") })
            "provider_status" -> providerStatus(user)
            "preferences" -> JSONObject().put("branchIDs", state.getJSONObject("preferences").optJSONArray("$userID") ?: JSONArray())
                .put("pushDeliveryReady", false)
            // Chats
            "chat_search" -> JSONObject().put("conversations", JSONArray(conversations(user, "all").filter { chat ->
                chat.optInt("branchID") == request.optInt("branchID") && request.optString("query").let { query ->
                    if (request.optString("searchType") == "phone") query.filter(Char::isDigit).let { it.isNotEmpty() && it in chat.optString("number") }
                    else query.isNotBlank() && chat.optString("name").contains(query, ignoreCase = true)
                }
            }))
            "chat_info" -> chat(user, request).let { chat ->
                val incoming = messagesOf(chat.optString("id")).lastOrNull { !it.optBoolean("outgoing") }
                JSONObject().put("conversation", JSONObject(chat.toString())).put("replyRoute", JSONObject().put("branchID", chat.optInt("branchID"))
                    .put("channel", incoming?.optString("channel")?.ifBlank { null } ?: chat.optString("channel"))
                    .put("number", incoming?.optString("number")?.ifBlank { null } ?: chat.optString("number")).put("canSend", true))
            }
            "messages" -> chat(user, request).let { chat ->
                if (request.optBoolean("markRead")) chat.put("unread", false)
                messagePage(chat.optString("id"), request) { JSONObject(it.toString()).apply { remove("data") } }
            }
            "send", "message_upload" -> chat(user, request).let { chat ->
                chat.put("date", now())
                JSONObject().put("message", append(chat.optString("id"), request, JSONObject().put("outgoing", true).put("delivery", "sent")
                    .put("channel", chat.optString("channel")).put("responderName", user.optString("name"))))
            }
            "message_media" -> media(messagesOf(chat(user, request).optString("id")), request)
            "archive" -> JSONObject().put("ok", true).also { chat(user, request).put("archived", true).put("unread", false) }
            "push_open" -> notification(request).let { JSONObject().put("branchID", it.optInt("branchID")).put("number", it.optString("number")) }
            "internal_open" -> {
                val other = objects("users").firstOrNull { request.optInt("employeeID") > 0 && it.optInt("employeeID") == request.optInt("employeeID") }
                    ?: throw Failure(404, "Contacto no encontrado.")
                val members = setOf(userID, other.optInt("id"))
                val thread = objects("threads").firstOrNull { it.getJSONArray("members").let { m -> List(m.length()) { m.getInt(it) }.toSet() == members } }
                    ?: JSONObject().put("thread_id", objects("threads").maxOf { it.optInt("thread_id") } + 1).put("members", JSONArray(members))
                        .put("title", other.optString("name")).put("preview", "").put("unreadFor", JSONArray()).also { state.getJSONArray("threads").put(it) }
                JSONObject().put("thread", threadView(thread, userID))
            }
            "internal_thread" -> JSONObject().put("thread", threadView(thread(userID, request.optInt("threadID")), userID))
            "internal_messages" -> thread(userID, request.optInt("threadID")).let { thread ->
                if (request.optBoolean("markRead")) thread.put("unreadFor", JSONArray(thread.getJSONArray("unreadFor").toList().filter { it != userID }))
                messagePage("internal:${thread.optInt("thread_id")}", request) { message ->
                    JSONObject(message.toString()).apply { remove("data"); remove("ackBy") }.put("outgoing", message.optInt("senderID") == userID)
                        .put("acknowledged", message.optJSONArray("ackBy")?.toList()?.contains(userID) == true)
                }
            }
            "internal_send", "internal_upload" -> thread(userID, request.optInt("threadID")).let { thread ->
                if (thread.optBoolean("read_only")) throw Failure(403, "Este chat es de solo lectura.")
                val message = append("internal:${thread.optInt("thread_id")}", request, JSONObject().put("senderID", userID))
                thread.put("preview", message.optString("body").ifBlank { message.optString("fileName") })
                    .put("unreadFor", JSONArray(thread.getJSONArray("members").toList().filter { it != userID }))
                JSONObject().put("message", message)
            }
            "internal_media" -> media(messagesOf("internal:${thread(userID, request.optInt("threadID")).optInt("thread_id")}"), request)
            "internal_ack" -> {
                val message = objects("threads").filter { it.getJSONArray("members").toList().contains(userID) }
                    .flatMap { messagesOf("internal:${it.optInt("thread_id")}") }.firstOrNull { it.optString("identity") == request.optString("identity") }
                    ?: throw Failure(404, "Mensaje no encontrado.")
                message.put("ackBy", (message.optJSONArray("ackBy") ?: JSONArray()).put(userID))
                JSONObject().put("ok", true)
            }
            "internal_push_open" -> JSONObject().put("threadID", thread(userID, notification(request).optInt("threadID")).optInt("thread_id"))
            else -> throw Failure(400, "Accion desconocida: $action")
        }
    }

    private fun objects(key: String): List<JSONObject> = state.getJSONArray(key).let { array -> List(array.length()) { array.getJSONObject(it) } }

    private fun login(request: JSONObject): JSONObject {
        val user = objects("users").firstOrNull { it.optString("username") == request.optString("username") }
        if (user == null || user.optString("password") != request.optString("password")) throw Failure(401, "Usuario o clave incorrectos.")
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = user.optInt("id")
        return session(user).put("token", token)
    }

    private fun session(user: JSONObject): JSONObject {
        val branchIDs = user.getJSONArray("branchIDs").let { ids -> List(ids.length()) { ids.getInt(it) } }
        return JSONObject()
            .put("user", JSONObject().put("id", user.optInt("id")).put("name", user.optString("name")).put("username", user.optString("username")))
            .put("access", user.getJSONObject("access"))
            .put("branches", JSONArray(objects("branches").filter { it.optInt("id") in branchIDs }))
            .put("versionPolicy", state.getJSONObject("versionPolicy"))
    }

    /** The user's branches' chats: "active" leaves archived ones out, "archived" keeps only those. */
    private fun conversations(user: JSONObject, filter: String): List<JSONObject> {
        if (!user.getJSONObject("access").optBoolean("whatsapp")) throw Failure(403, "Sin acceso a WhatsApp.")
        val branchIDs = user.getJSONArray("branchIDs").toString()
        return objects("conversations").filter { chat ->
            Regex("\\b${chat.optInt("branchID")}\\b").containsMatchIn(branchIDs) &&
                when (filter) { "archived" -> chat.optBoolean("archived"); "all" -> true; else -> !chat.optBoolean("archived") }
        }
    }

    private fun internalInbox(user: JSONObject): JSONObject {
        val id = user.optInt("id")
        val threads = objects("threads").filter { it.getJSONArray("members").toString().contains(Regex("\\b$id\\b")) }.map { threadView(it, id) }
        val contacts = objects("users").filter { it.optInt("id") != id }.map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name"))
            .put("employee_id", it.optInt("employeeID")).put("peer", it.optInt("employeeID") > 0) }
        return JSONObject().put("threads", JSONArray(threads)).put("contacts", JSONArray(contacts))
    }

    private fun providerStatus(user: JSONObject): JSONObject {
        val employeeID = user.optInt("employeeID")
        return JSONObject().put("profile", JSONObject().put("employeeID", employeeID))
            .put("assignments", JSONArray(objects("assignments").filter { employeeID > 0 && it.optInt("employeeID") == employeeID }))
    }

    // Chats
    /** What a customer's message does: it lands in the chat (whose unread and archived flags follow), its channel and number become the reply route. */
    @Synchronized
    fun receive(chatID: String, message: JSONObject) {
        objects("conversations").first { it.optString("id") == chatID }.put("unread", true).put("archived", false).put("date", now())
        append(chatID, message, JSONObject().put("outgoing", false))
    }

    private fun now() = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')

    private fun JSONArray.toList(): List<Any> = List(length()) { get(it) }

    /** The user's chat that the request names by branch and number (the chat's own, or one its customer wrote from). */
    private fun chat(user: JSONObject, request: JSONObject): JSONObject = conversations(user, "all").firstOrNull { chat ->
        chat.optInt("branchID") == request.optInt("branchID") && (chat.optString("number") == request.optString("number") ||
            messagesOf(chat.optString("id")).any { it.optString("number") == request.optString("number") })
    } ?: throw Failure(404, "Conversacion no encontrada.")

    private fun thread(userID: Int, threadID: Int): JSONObject =
        objects("threads").firstOrNull { it.optInt("thread_id") == threadID && it.getJSONArray("members").toList().contains(userID) }
            ?: throw Failure(403, "Sin acceso a este chat.")

    private fun threadView(thread: JSONObject, userID: Int) = JSONObject().put("thread_id", thread.optInt("thread_id"))
        .put("title", thread.optString("title")).put("preview", thread.optString("preview")).put("read_only", thread.optBoolean("read_only"))
        .put("unread_count", if (thread.getJSONArray("unreadFor").toList().contains(userID)) 1 else 0)

    private fun notification(request: JSONObject): JSONObject =
        objects("notifications").firstOrNull { it.optString("id") == request.optString("notificationID") } ?: throw Failure(404, "Notificacion no encontrada.")

    private fun messagesOf(chatID: String): List<JSONObject> =
        state.getJSONObject("chatMessages").optJSONArray(chatID)?.let { array -> List(array.length()) { array.getJSONObject(it) } } ?: emptyList()

    /** Adds a text, or a file with the text as caption, once per requestID; ids run over all chats. */
    private fun append(chatID: String, request: JSONObject, fields: JSONObject): JSONObject {
        messagesOf(chatID).firstOrNull { request.has("requestID") && it.optString("requestID") == request.optString("requestID") }?.let { return it }
        val id = state.getJSONObject("chatMessages").let { all -> all.keySet().flatMap { messagesOf(it) }.maxOfOrNull { it.optLong("id") } ?: 0L } + 1
        val name = request.optString("fileName")
        val kind = when {
            !request.has("data") -> request.optString("kind", "text")
            name.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "webp", "gif") -> "image"
            name.substringAfterLast('.').lowercase() in setOf("mp3", "ogg", "opus", "m4a", "wav") -> "audio"
            else -> "file"
        }
        val message = JSONObject(fields.toString()).put("id", id).put("identity", "m$id").put("kind", kind).put("date", now())
            .put("requestID", request.optString("requestID")).put("channel", request.optString("channel", fields.optString("channel")))
        if (request.has("data")) message.put("caption", request.optString("text")).put("fileName", name).put("data", request.optString("data"))
        else message.put("body", request.optString("text"))
        if (request.optLong("replyID") > 0) message.put("quoteID", request.optLong("replyID"))
        if (request.has("number")) message.put("number", request.optString("number"))
        state.getJSONObject("chatMessages").let { all -> (all.optJSONArray(chatID) ?: JSONArray().also { all.put(chatID, it) }).put(message) }
        return message
    }

    /**
     * The newest 20 messages; after the positions of the same scope revision, only what came later on each channel;
     * before a message, the 20 older ones. hasMore says whether older ones remain.
     */
    private fun messagePage(chatID: String, request: JSONObject, view: (JSONObject) -> JSONObject): JSONObject {
        val all = messagesOf(chatID)
        // A change to a message already sent (an acknowledgement) gives the scope a new revision, so the app reloads it whole.
        val revision = "$chatID:" + all.sumOf { it.optJSONArray("ackBy")?.length() ?: 0 }
        fun instagram(message: JSONObject) = message.optString("channel") == "instagram"
        val page = when {
            request.optLong("beforeID") > 0 -> all.filter { it.optLong("id") < request.optLong("beforeID") }.takeLast(20)
            request.optString("scopeRevision") == revision -> all.filter { it.optLong("id") > request.optLong(if (instagram(it)) "afterIG" else "afterWA") }
            else -> all.takeLast(20)
        }
        return JSONObject().put("messages", JSONArray(page.map(view))).put("scopeRevision", revision)
            .put("hasMore", page.firstOrNull()?.let { all.indexOf(it) > 0 } ?: false)
            .put("throughWA", all.filterNot(::instagram).maxOfOrNull { it.optLong("id") } ?: 0)
            .put("throughIG", all.filter(::instagram).maxOfOrNull { it.optLong("id") } ?: 0)
    }

    /** A message's file, answered as its bytes (see answer). */
    private fun media(messages: List<JSONObject>, request: JSONObject): JSONObject {
        val message = messages.firstOrNull { it.optLong("id") == request.optLong("messageID") && it.has("data") } ?: throw Failure(404, "Archivo no encontrado.")
        return JSONObject().put("mediaData", message.optString("data"))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 0)
            println(server.endpoint)
        }
    }
}
