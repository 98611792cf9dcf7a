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
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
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
            // Agenda
            "agenda_options" -> agendaAccess(user).let { JSONObject().put("cities", state.getJSONArray("agendaCities")).put("today", state.getString("agendaToday")) }
            "agenda_list" -> agendaAccess(user).let { JSONObject().put("reservations", JSONArray(objects("agendaReservations")
                .filter { it.optString("cityID") == request.optString("cityID") && it.optString("startsAt").take(10) == request.optString("date") }.map(::agendaRow))) }
            "agenda_detail" -> agendaAccess(user).let { agendaDetail(reservation(request)) }
            "agenda_cabin" -> agendaAccess(user).let { agendaCabin(reservation(request, true), request) }
            "agenda_notes" -> agendaAccess(user).let { saved(reservation(request, true).put("notes", request.optString("notes")), "Nota guardada.") }
            "agenda_provider_context", "reservation_provider_context" -> providerContext(reservation(request))
            "agenda_provider_assign", "reservation_provider_assign" -> providerAssign(reservation(request, true), request)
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
        val threads = objects("threads").filter { it.getJSONArray("members").toString().contains(Regex("\\b$id\\b")) }.map { thread ->
            JSONObject().put("thread_id", thread.optInt("thread_id")).put("title", thread.optString("title"))
                .put("preview", thread.optString("preview"))
                .put("unread_count", if (thread.getJSONArray("unreadFor").toString().contains(Regex("\\b$id\\b"))) 1 else 0)
        }
        val contacts = objects("users").filter { it.optInt("id") != id }.map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")) }
        return JSONObject().put("threads", JSONArray(threads)).put("contacts", JSONArray(contacts))
    }

    private fun providerStatus(user: JSONObject): JSONObject {
        val employeeID = user.optInt("employeeID")
        return JSONObject().put("profile", JSONObject().put("employeeID", employeeID))
            .put("assignments", JSONArray(objects("assignments").filter { employeeID > 0 && it.optInt("employeeID") == employeeID }))
    }

    // Agenda
    private fun agendaAccess(user: JSONObject) {
        if (!user.getJSONObject("access").optBoolean("agenda")) throw Failure(403, "Sin acceso a la agenda.")
    }

    private fun ints(o: JSONObject, key: String): List<Int> = o.optJSONArray(key)?.let { a -> List(a.length()) { a.optInt(it) } } ?: emptyList()

    /** The reservation the request names; a change must carry the revision that was read. */
    private fun reservation(request: JSONObject, change: Boolean = false): JSONObject {
        val reservation = objects("agendaReservations").firstOrNull { it.optInt("id") == request.optInt("recordID") } ?: throw Failure(404, "Reserva no encontrada.")
        if (change && request.optString("revision") != reservation.optString("revision")) throw Failure(409, "La reserva cambio. Recarga e intenta de nuevo.")
        return reservation
    }

    private fun saved(reservation: JSONObject, message: String): JSONObject =
        agendaDetail(reservation.put("revision", reservation.optInt("revision") + 1)).put("message", message)

    private fun cityProviders(reservation: JSONObject) = objects("agendaProviders").filter { it.optInt("cityID") == reservation.optInt("cityID") }

    private fun agendaRow(reservation: JSONObject): JSONObject {
        val cabin = objects("agendaCabins").firstOrNull { it.optInt("id") == reservation.optInt("cabinID") }
        val status = reservation.optString("agendaStatus")
        val active = reservation.optBoolean("cabinActive")
        val chosen = cityProviders(reservation).filter { it.optInt("id") in ints(reservation, "providerIDs") }
        return JSONObject(reservation.toString()).put("cabinName", cabin?.optString("name") ?: "Sin cabina")
            .put("assignmentStatus", "${chosen.size} de ${reservation.optInt("requiredProviders")} prestadoras asignadas")
            .put("providers", JSONArray(chosen.map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")) }))
            .put("canAssign", status != "cancelled").put("canControlCabin", cabin != null)
            .put("cabin", JSONObject().put("active", active).put("canActivate", status == "pending" && !active).put("canChange", status != "cancelled")
                .put("canStop", active).put("reason", "Solo una reserva pendiente enciende su cabina."))
    }

    /** The detail names its providers plainly and offers the city's cabins. */
    private fun agendaDetail(reservation: JSONObject): JSONObject {
        val row = agendaRow(reservation)
        row.put("providers", JSONArray(row.getJSONArray("providers").let { a -> List(a.length()) { a.getJSONObject(it).optString("name") } }))
        return JSONObject().put("reservation", row).put("cabins", JSONArray(objects("agendaCabins").filter { it.optInt("cityID") == reservation.optInt("cityID") }))
    }

    private fun agendaCabin(reservation: JSONObject, request: JSONObject): JSONObject = when (request.optString("operation")) {
        "activate" -> {
            if (!agendaRow(reservation).getJSONObject("cabin").optBoolean("canActivate")) throw Failure(409, "Esta cabina no se puede activar.")
            saved(reservation.put("cabinActive", true), "Cabina activada.")
        }
        "change" -> saved(reservation.put("cabinID", request.optInt("cabinID")).put("cabinActive", false), "Cabina actualizada.")
        "stop" -> saved(reservation.put("cabinActive", false), "Cabina detenida.")
        "unassign" -> saved(reservation.put("cabinActive", false).put("cabinID", 0), "Cabina detenida y liberada.")
        else -> throw Failure(400, "Operacion desconocida.")
    }

    private fun providerContext(reservation: JSONObject): JSONObject {
        val cancelled = reservation.optString("agendaStatus") == "cancelled"
        val chosen = ints(reservation, "providerIDs")
        return JSONObject().put("serviceName", reservation.optString("serviceName")).put("branchName", reservation.optString("branchName"))
            .put("startsAt", reservation.optString("startsAt")).put("requiredProviders", reservation.optInt("requiredProviders"))
            .put("revision", reservation.optString("revision")).put("canEdit", !cancelled).put("locked", cancelled)
            .put("statusMessage", if (cancelled) "La reserva esta cancelada." else agendaRow(reservation).optString("assignmentStatus"))
            .put("providers", JSONArray(cityProviders(reservation).map { JSONObject(it.toString()).put("selected", it.optInt("id") in chosen) }))
    }

    private fun providerAssign(reservation: JSONObject, request: JSONObject): JSONObject {
        val chosen = ints(request, "providerIDs")
        val eligible = cityProviders(reservation).filter { it.optBoolean("eligible") }.map { it.optInt("id") }
        if (!providerContext(reservation).optBoolean("canEdit") || chosen.size != reservation.optInt("requiredProviders") || !eligible.containsAll(chosen)) {
            throw Failure(422, "Selecciona ${reservation.optInt("requiredProviders")} prestadoras habilitadas.")
        }
        reservation.put("providerIDs", JSONArray(chosen)).put("revision", reservation.optInt("revision") + 1)
        return providerContext(reservation).put("message", "Asignacion guardada.")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 0)
            println(server.endpoint)
        }
    }
}
