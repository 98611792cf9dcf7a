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
                .put("pushDeliveryReady", state.getJSONObject("pushTokens").has("$userID"))
            // Menu: modules, employee pages, reports and partner reports
            "app_modules" -> modules(user)
            "employee_actions" -> employeePage(user, module(user, request))
            "employee_action" -> employeeAction(user, module(user, request), request)
            "account_photo_save" -> JSONObject().put("message", "Foto actualizada.").also { employee(user).put("photo", request.getString("image")) }
            "app_payments" -> payments(user, request)
            "app_control_state" -> JSONObject().put("items", city(user, request).getJSONArray("controls"))
            "app_control_set" -> JSONObject().put("ok", true).also { controlOf(city(user, request), request.getString("command")).put("state", request.getString("value")) }
            "app_partner_reports" -> partnerReport(user, request)
            // Settings: notifications by branch, push registration and tests, location sharing
            "save_preferences" -> savePreferences(user, request)
            "push_status" -> JSONObject().put("pushDeliveryReady", state.getJSONObject("pushTokens").has("$userID"))
            "push_register" -> JSONObject().put("ok", true).also { state.getJSONObject("pushTokens").put("$userID", request.getString("token")) }
            "push_unregister" -> JSONObject().put("ok", state.getJSONObject("pushTokens").remove("$userID") != null)
            "push_test" -> JSONObject().put("ok", true).also { state.getJSONObject("pushTokens").optString("$userID").ifBlank { throw Failure(409, "Este dispositivo no tiene notificaciones registradas.") } }
            "location_update" -> JSONObject().put("ok", true).also { state.getJSONObject("locations").put("$userID", JSONObject().put("latitude", request.getDouble("latitude"))
                .put("longitude", request.getDouble("longitude")).put("accuracy", request.optDouble("accuracy")).put("capturedAt", request.optLong("capturedAt"))) }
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

    // Menu
    private fun allowed(user: JSONObject, flag: String) { if (!user.getJSONObject("access").optBoolean(flag)) throw Failure(403, "No tienes permiso para esta opcion.") }

    /** The modules of each domain that the user's access flags, the wallets, and the reports and cities its flags allow. */
    private fun modules(user: JSONObject): JSONObject {
        val access = user.getJSONObject("access")
        val domains = objects("moduleDomains").map { domain ->
            val modules = domain.getJSONArray("modules").let { list -> List(list.length()) { list.getJSONObject(it) } }
                .filter { access.optJSONObject(domain.getString("id"))?.optBoolean(it.getString("id")) == true }
            JSONObject().put("id", domain.getString("id")).put("title", domain.getString("title"))
                .put("modules", JSONArray(modules.map { JSONObject().put("id", it.getString("id")).put("title", it.getString("title")) }))
        }.filter { it.getJSONArray("modules").length() > 0 }
        return JSONObject().put("domains", JSONArray(domains)).put("wallets", state.getJSONArray("wallets"))
            .put("reports", if (access.optBoolean("reports")) state.getJSONArray("paymentReports") else JSONArray())
            .put("cities", JSONArray(if (access.optBoolean("control")) objects("controlCities").map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) } else emptyList()))
    }

    private fun module(user: JSONObject, request: JSONObject): JSONObject {
        val domain = request.optString("domain")
        val id = request.optString("module")
        if (user.getJSONObject("access").optJSONObject(domain)?.optBoolean(id) != true) throw Failure(403, "No tienes permiso para abrir este modulo.")
        return objects("moduleDomains").first { it.getString("id") == domain }.getJSONArray("modules").let { list -> List(list.length()) { list.getJSONObject(it) } }.first { it.getString("id") == id }
    }

    private fun employee(user: JSONObject): JSONObject = objects("employees").first { it.optInt("userID") == user.optInt("id") }

    private fun employeePage(user: JSONObject, module: JSONObject): JSONObject {
        val employee = employee(user)
        val fields = listOf("Nombre" to "name", "Documento" to "document", "Cargo" to "position", "Telefono" to "phone", "Huella" to "fingerprint")
            .map { (label, key) -> JSONObject().put("label", label).put("value", employee.getString(key)) } +
            JSONObject().put("label", "Foto").put("value", if (employee.getString("photo").isBlank()) "Sin foto" else "Cargada")
        return JSONObject().put("fields", JSONArray(fields)).put("inputs", module.optJSONArray("inputs") ?: JSONArray())
            .put("actions", module.getJSONArray("actions")).put("enrollment", module.optBoolean("enrollment"))
    }

    private fun employeeAction(user: JSONObject, module: JSONObject, request: JSONObject): JSONObject {
        val employee = employee(user)
        val values = request.optJSONObject("values") ?: JSONObject()
        val action = request.optString("actionID")
        if (module.getJSONArray("actions").toString().contains("\"id\":\"$action\"").not()) throw Failure(422, "Accion no disponible.")
        val message = when (action) {
            "enroll" -> "Registro iniciado: coloca el mismo dedo dos veces en el lector.".also { employee.put("fingerprint", "En registro") }
            "update_phone" -> values.optString("phone").takeIf { it.matches(Regex("[0-9]{7,12}")) }?.let { employee.put("phone", it); "Telefono actualizado." }
                ?: throw Failure(422, "Escribe un telefono valido.")
            else -> "Foto eliminada.".also { employee.put("photo", "") }
        }
        return JSONObject().put("message", message)
    }

    /** One page of the payments of a kind between two dates, in one branch of the user's or all of them. */
    private fun payments(user: JSONObject, request: JSONObject): JSONObject {
        allowed(user, "reports")
        val today = java.time.LocalDate.now(java.time.ZoneId.of("America/Bogota"))
        val branchIDs = user.getJSONArray("branchIDs").let { ids -> List(ids.length()) { ids.getInt(it) } }
        val branch = request.optInt("branchID")
        val rows = objects("payments").filter { payment ->
            val date = today.minusDays(payment.optLong("daysAgo")).toString()
            payment.getString("kind") == request.optString("kind") && date >= request.optString("from") && date <= request.optString("to") &&
                payment.optInt("branchID") in branchIDs && (branch == 0 || payment.optInt("branchID") == branch)
        }
        val offset = request.optInt("offset")
        return JSONObject().put("items", JSONArray(rows.drop(offset).take(5))).put("more", rows.size > offset + 5)
    }

    private fun city(user: JSONObject, request: JSONObject): JSONObject {
        allowed(user, "control")
        return objects("controlCities").firstOrNull { it.getString("id") == request.optString("city") } ?: throw Failure(404, "Ciudad desconocida.")
    }

    private fun controlOf(city: JSONObject, id: String): JSONObject =
        city.getJSONArray("controls").let { list -> List(list.length()) { list.getJSONObject(it) } }.firstOrNull { it.getString("id") == id } ?: throw Failure(404, "Control desconocido.")

    /** A report of one kind for one company (the first when none is chosen), with its dates or year in the subtitle. */
    private fun partnerReport(user: JSONObject, request: JSONObject): JSONObject {
        allowed(user, "partnerReports")
        val companies = objects("partnerCompanies")
        val company = companies.firstOrNull { it.optInt("id") == request.optInt("companyID") } ?: companies.first()
        val rows = objects("partnerFigures").filter { it.optInt("companyID") == company.optInt("id") }
            .map { JSONObject().put("title", it.getString("title")).put("value", "$ ${it.optLong("value")}") }
        val subtitle = listOf(company.getString("name"), request.optString("from"), request.optString("to"), request.optString("year")).filter { it.isNotBlank() }.joinToString(" · ")
        return JSONObject().put("companyID", company.optInt("id")).put("companies", JSONArray(companies)).put("subtitle", subtitle)
            .put("sections", JSONArray().put(JSONObject().put("title", request.optString("report")).put("rows", JSONArray(rows))))
    }

    // Settings
    /** Keeps the branches among the user's own and answers with the saved set. */
    private fun savePreferences(user: JSONObject, request: JSONObject): JSONObject {
        val own = user.getJSONArray("branchIDs").let { ids -> List(ids.length()) { ids.getInt(it) } }
        val wanted = request.getJSONArray("branchIDs").let { ids -> List(ids.length()) { ids.getInt(it) } }.filter { it in own }.sorted()
        state.getJSONObject("preferences").put("${user.optInt("id")}", JSONArray(wanted))
        return JSONObject().put("branchIDs", JSONArray(wanted)).put("pushDeliveryReady", state.getJSONObject("pushTokens").has("${user.optInt("id")}"))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 0)
            println(server.endpoint)
        }
    }
}
