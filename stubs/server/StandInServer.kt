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
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(seed: JSONObject = JSONObject(File(System.getProperty("valleto.seed", "stubs/server/seed.json")).readText())) {
    class Failure(val status: Int, message: String) : Exception(message)

    internal val state = JSONObject(seed.toString())
    private val sessions = mutableMapOf<String, Int>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    /** The phone central's ring to a registered extension (extension, callID, caller URI); the tests' StandIn hands it to the SIP stand-in. */
    var invite: ((String, String, String) -> Unit)? = null
    val endpoint: String get() = "http://127.0.0.1:${server!!.address.port}/app/chat/native_api.php"

    fun start(port: Int = 0): StandInServer = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/app/chat/native_api.php") { exchange -> answer(exchange) }
            createContext("/gift-motifs/") { exchange -> motifPreview(exchange) }
            createContext("/") { exchange -> document(exchange) }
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
        // A body with mediaBase64 goes out as those bytes (a thumbnail, a document); any other as JSON.
        val media = status == 200 && body.has("mediaBase64")
        val bytes = if (media) Base64.getDecoder().decode(body.getString("mediaBase64")) else body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (media) body.optString("mimeType") else "application/json; charset=utf-8")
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
            // Mail
            "mail_accounts" -> JSONObject().put("accounts", JSONArray(mailAccounts(user).map { account ->
                JSONObject().put("id", account.optInt("id")).put("email", account.optString("email")).put("name", account.optString("name"))
                    .put("signature", account.optString("signature")).put("unread", objects("mail").count { it.optInt("accountID") == account.optInt("id") && it.optBoolean("unread") })
            }))
            "mail_folders" -> mailAccount(user, request).let { account ->
                JSONObject().put("folders", JSONArray(mailFolders(account).map { JSONObject(it.toString()).put("unread", mailIn(account, it.optString("name")).count { mail -> mail.optBoolean("unread") }) }))
            }
            "mail_messages" -> JSONObject().put("messages", JSONArray(mailMessages(user, request)))
            "mail_folder_create" -> mailFolderCreate(user, request)
            "mail_bulk_action" -> mailRemove(user, request, request.getJSONArray("uids").let { uids -> List(uids.length()) { uids.getInt(it) } }, request.optString("operation"))
            "mail_message" -> JSONObject().put("message", JSONObject(mailFind(user, request).put("unread", false).toString()).put("seen", true))
            "mail_action" -> mailAction(user, request)
            "mail_send" -> mailSend(user, request)
            "mail_signature_save" -> JSONObject().put("signature", mailAccount(user, request).put("signature", request.optString("text")).put("signatureImage", request.optString("image")).optString("signature"))
            "mail_push_open" -> (objects("mail").firstOrNull { it.optString("notificationID") == request.optString("notificationID") } ?: throw Failure(404, "Correo no encontrado.")).let { mail ->
                val account = mailAccount(user, JSONObject().put("accountID", mail.optInt("accountID")))
                JSONObject().put("accountID", account.optInt("id")).put("email", account.optString("email")).put("folder", mail.optString("folder")).put("uid", mail.optInt("uid"))
                    .put("folderRole", mailFolders(account).firstOrNull { it.optString("name") == mail.optString("folder") }?.optString("role").orEmpty())
            }
            "provider_status" -> providerStatus(user)
            // Provider portal
            "provider_service_start" -> providerService(user, request, true)
            "provider_service_finish" -> providerService(user, request, false)
            "provider_calendar" -> providerCalendar(user, request.optString("month"))
            "provider_signature_save" -> providerSignatureSave(user, request)
            "preferences" -> JSONObject().put("branchIDs", state.getJSONObject("preferences").optJSONArray("$userID") ?: JSONArray())
                .put("pushDeliveryReady", state.getJSONObject("pushTokens").has("$userID"))
            // Gallery
            "gallery_list" -> galleryList(user, request.optInt("b_id"))
            "facilities_upload" -> galleryUpload(user, request)
            "gallery_reorder" -> galleryReorder(user, request)
            "facilities_save" -> galleryChange(user, request) { it.put("caption", request.optString("caption")).put("alt_text", request.optString("alt_text")) }
            "gallery_publish", "gallery_hide" -> galleryChange(user, request) { it.put("published", action == "gallery_publish") }
            "gallery_delete", "gallery_restore" -> galleryChange(user, request) { it.put("deleted", action == "gallery_delete") }
            "gallery_thumbnail" -> galleryImage(user, request.optInt("id")).let { JSONObject().put("mediaBase64", it.optString("data")).put("mimeType", it.optString("mimeType")) }
            // Agenda
            "agenda_options" -> agendaAccess(user).let { JSONObject().put("cities", state.getJSONArray("agendaCities")).put("today", state.getString("agendaToday")) }
            "agenda_list" -> agendaAccess(user).let { JSONObject().put("reservations", JSONArray(objects("agendaReservations")
                .filter { it.optString("cityID") == request.optString("cityID") && it.optString("startsAt").take(10) == request.optString("date") }.map(::agendaRow))) }
            "agenda_detail" -> agendaAccess(user).let { agendaDetail(reservation(request)) }
            "agenda_cabin" -> agendaAccess(user).let { agendaCabin(reservation(request, true), request) }
            "agenda_notes" -> agendaAccess(user).let { saved(reservation(request, true).put("notes", request.optString("notes")), "Nota guardada.") }
            "agenda_provider_context", "reservation_provider_context" -> providerContext(reservation(request))
            "agenda_provider_assign", "reservation_provider_assign" -> providerAssign(reservation(request, true), request)
            // PDS
            "pds_options" -> pdsAccess(user, "view").let { JSONObject().put("locations", state.getJSONArray("pdsLocations")).put("documents", state.getJSONArray("pdsDocuments")) }
            "pds_providers" -> pdsAccess(user, "view").let { JSONObject().put("providers", JSONArray(pdsProviders(request.optInt("branchID")))) }
            "pds_assignments" -> pdsAccess(user, "view").let { JSONObject().put("assignments", JSONArray(pdsAssignments(request))) }
            "pds_assignment_delete" -> pdsAccess(user, "view").let { pdsAssignmentDelete(request) }
            "pds_code" -> pdsAccess(user, "view").let { JSONObject().put("details", JSONArray(objects("pdsBookings").filter { it.optString("code") == request.optString("code") }.map(::pdsBooking))) }
            "pds_assign" -> pdsAccess(user, "view").let { pdsAssign(request) }
            "pds_calendar" -> pdsAccess(user, "calendar").let { pdsCalendar(request) }
            "pds_day" -> pdsAccess(user, "calendar").let { pdsDay(user, request) }
            "pds_fingers" -> pdsAccess(user, "fingers").let { pdsFingers(request) }
            "pds_create" -> pdsAccess(user, "create").let { pdsCreate(request) }
            "pds_search" -> pdsAccess(user, "view").let { pdsSearch(request) }
            // Phone
            "softphone_config" -> softphoneAccount(user)
            "softphone_dial" -> softphoneDial(user, request)
            "softphone_directory" -> softphoneDirectory(user, request)
            "voip_call" -> voipCall(user, request).let { call -> JSONObject().put("active", voipActive(call)).put("profile", softphoneAccount(user)) }
            "voip_ready" -> voipReady(user, request)
            "voip_decline" -> JSONObject().put("ok", voipCall(user, request)?.put("state", "declined") != null)
            // Bold transfers
            "bold_transfers" -> boldHome(user)
            "bold_transfer_history" -> boldHistory(user, request)
            "bold_transfer_order" -> JSONObject().put("order", boldCounted(boldOrder(user, request.optInt("batchID"))))
            "bold_transfer_employees" -> JSONObject().put("employees", JSONArray(boldEmployees(user).filter { request.optString("query").lowercase() in it.optString("name").lowercase() || request.optString("query") == "${it.optInt("id")}" }))
            "bold_transfer_create" -> boldCreate(user, request)
            "bold_transfer_approve", "bold_transfer_reject" -> boldDecide(user, request, action == "bold_transfer_approve")
            "bold_transfer_receipt" -> boldReceipt(user, request)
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
                    .put("number", incoming?.optString("number")?.ifBlank { null } ?: chat.optString("number"))
                    .put("canSend", chat.optBoolean("canSend", true)).put("reason", chat.optString("reason")))
            }
            "messages" -> chat(user, request).let { chat ->
                if (request.optBoolean("markRead")) chat.put("unread", false)
                messagePage(chat.optString("id"), request) { JSONObject(it.toString()).apply { remove("data") } }
            }
            "send", "message_upload" -> chat(user, request).let { chat ->
                chat.put("date", now())
                // The reply goes on the channel of the route that the request's number names: that number's last incoming message.
                val route = messagesOf(chat.optString("id")).lastOrNull { !it.optBoolean("outgoing") && it.optString("number", chat.optString("number")) == request.optString("number") }
                JSONObject().put("message", append(chat.optString("id"), request, JSONObject().put("outgoing", true).put("delivery", "sent")
                    .put("channel", route?.optString("channel")?.ifBlank { null } ?: chat.optString("channel")).put("responderName", user.optString("name"))))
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
                val message = append("internal:${thread.optInt("thread_id")}", request, JSONObject().put("senderID", userID).put("delivery", "sent"))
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
            // Customer panel
            "customer" -> customerOf(user, request).let { customer ->
                JSONObject().put("customer", customer ?: JSONObject.NULL).apply {
                    if (request.optBoolean("includeRecordCounts")) put("recordCounts", JSONObject(listOf("pos", "reservations", "gifts").associateWith { recordsOf(customer, it).size }))
                }
            }
            "business_permissions" -> JSONObject().put("permissions", state.getJSONObject("businessPermissions").optJSONObject("$userID") ?: JSONObject())
            "records" -> recordsOf(customerOf(user, request), request.optString("kind")).let { all ->
                val page = all.drop(request.optInt("offset")).take(request.optInt("limit", state.optInt("recordsPageSize", 5)))
                JSONObject().put("records", JSONArray(page)).put("hasMore", all.size > request.optInt("offset") + page.size)
            }
            "change_reservation_status" -> {
                val reservation = recordsOf(customerOf(user, request), "reservations").firstOrNull { it.optLong("id") == request.optLong("orderId") } ?: throw Failure(404, "Reserva no encontrada.")
                if (reservation.optString("status") in setOf("Entregada", "Cancelada")) throw Failure(409, "La reserva ya esta ${reservation.optString("status").lowercase()}.")
                reservation.put("status", mapOf("delivered" to "Entregada", "cancelled" to "Cancelada")[request.optString("status")] ?: throw Failure(400, "Estado invalido."))
                    .put("canCancel", false)
                JSONObject().put("ok", true).put("record", reservation)
            }
            "contact_state" -> customerOf(user, request).let { customer ->
                JSONObject().put("clientID", customer?.optInt("id") ?: 0).put("name", customer?.optString("name").orEmpty())
                    .put("phone", customer?.optString("phone") ?: chat(user, request).optString("contactPhone")).put("canVerify", customer != null)
                    .put("canLink", state.getJSONObject("businessPermissions").optJSONObject("$userID")?.optBoolean("linkClients") == true)
            }
            "contact_options" -> state.getJSONObject("contactOptions")
            "contact_phone_save" -> request.optString("phone").filter(Char::isDigit).let { phone ->
                if (phone.length < 10) throw Failure(400, "Escribe el WhatsApp con codigo de pais.")
                chat(user, request).put("contactPhone", phone)
                JSONObject().put("phone", phone).put("clients", JSONArray(objects("customers").filter { it.optString("phone").endsWith(phone.takeLast(10)) }
                    .map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("phone", it.optString("phone")).put("legal_id", it.optString("documentNumber")) }))
            }
            "contact_link" -> objects("customers").firstOrNull { it.optInt("id") == request.optInt("clientID") }?.let { customer ->
                chat(user, request).put("clientID", customer.optInt("id"))
                JSONObject().put("ok", true).put("clientID", customer.optInt("id"))
            } ?: throw Failure(404, "Cliente no encontrado.")
            "contact_register" -> contactRegister(user, request)
            "contact_verify_link" -> customerOf(user, request)?.let { customer ->
                JSONObject().put("message", outgoing(user, request, "Hola ${customer.optString("name")}, verifica o actualiza tus datos aqui: https://valleto.co/datos/${customer.optInt("id")}"))
            } ?: throw Failure(409, "Registra o vincula el cliente primero.")
            "catalog_search" -> JSONObject().put("items", JSONArray(objects("catalog").filter { item ->
                request.optString("query").split(" ").filter(String::isNotBlank).all { item.optString("name").contains(it, ignoreCase = true) } }))
            "availability_options" -> JSONObject().put("providers", JSONArray(availabilityProviders(user, request).map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")) }))
            "availability" -> availability(user, request)
            "send_text" -> JSONObject().put("message", outgoing(user, request, request.optString("text").ifBlank { throw Failure(400, "Escribe el mensaje.") }))
            "unified_content_menu" -> JSONObject().put("menu", JSONObject().put("menu", state.getJSONObject("unifiedContent").optJSONArray(chat(user, request).optString("channel")) ?: JSONArray()))
            "unified_content_send" -> request.optJSONObject("item")?.optJSONObject("send")?.let { send ->
                JSONObject().put("ok", true).put("message", outgoing(user, request, send.optString("text")))
            } ?: throw Failure(400, "Elige un contenido para enviar.")
            // Quick replies, plans, gift motifs and manual payment
            "quick_menu" -> JSONObject().put("nodes", state.getJSONArray("quickReplies"))
            "quick_send" -> (objects("quickReplies").firstOrNull { it.optInt("id") == request.optInt("menuID") && it.optBoolean("canSend") } ?: throw Failure(404, "Respuesta no encontrada."))
                .let { JSONObject().put("message", outgoing(user, request, it.optString("text"))) }
            "plan_catalog" -> JSONObject().put("categories", state.getJSONObject("plans").getJSONArray("categories")).put("languages", state.getJSONObject("plans").getJSONArray("languages"))
                .put("batch", batchesOf("planBatches", chat(user, request)).lastOrNull { it.optString("status") == "pending" } ?: JSONObject.NULL)
            "plan_send" -> JSONObject().put("message", outgoing(user, request, planText(request.optInt("itemID"), request.optString("language"))))
            "plan_batch_start" -> JSONObject().put("batch", batchStart("planBatches", user, request, JSONObject().put("language", request.optString("language"))))
            "plan_batch_step" -> JSONObject().put("batch", batchStep("planBatches", user, request) { id, batch -> planText(id, batch.optString("language")) })
            "gift_motif_categories" -> JSONObject().put("categories", JSONArray(objects("giftMotifs").map { category ->
                JSONObject(category.toString()).put("items", JSONArray(category.getJSONArray("items").let { list -> List(list.length()) { list.getJSONObject(it) } }.map { motif ->
                    JSONObject().put("id", motif.optInt("id")).put("name", motif.optString("name")).put("previewURL", "${endpoint.substringBefore("/app/")}/gift-motifs/${motif.optInt("id")}.png")
                }))
            }))
            "gift_motif_batch_status" -> JSONObject().put("batch", batchesOf("giftMotifBatches", chat(user, request)).lastOrNull() ?: JSONObject.NULL)
            "gift_motif_batch_start" -> {
                if (!request.optBoolean("confirmed")) throw Failure(422, "Confirma el envio.")
                if (batchesOf("giftMotifBatches", chat(user, request)).any { it.optString("status") in setOf("pending", "uncertain") }) throw Failure(409, "Ya hay un envio de motivos en curso.")
                val category = objects("giftMotifs").firstOrNull { it.optInt("id") == request.optInt("categoryID") } ?: throw Failure(404, "Categoria no encontrada.")
                JSONObject().put("batch", batchStart("giftMotifBatches", user, request, JSONObject().put("categoryName", category.optString("name")).put("scheduled", 0)))
            }
            "gift_motif_batch_step" -> JSONObject().put("batch", batchStep("giftMotifBatches", user, request) { id, _ -> "Motivo de bono: ${motif(id).optString("name")}" })
            "gift_motif_batch_cancel" -> JSONObject().put("batch", batchOf("giftMotifBatches", user, request).also { if (it.optString("status") == "pending") it.put("status", "cancelled") })
            "app_payment_create" -> paymentCreate(user, request)
            // Record detail, payments and the gift card
            "pos_detail" -> recordDetail(record(request, "pos"))
            "gift_detail" -> recordDetail(record(request, "gifts"))
            "gift_lookup" -> JSONObject().put("permissions", state.getJSONObject("businessPermissions").optJSONObject("$userID") ?: JSONObject())
                .put("gift", recordDetail(objects("records").firstOrNull { it.optString("kind") == "gifts" && it.optString("number") == request.optString("giftNumber") } ?: throw Failure(404, "Bono no encontrado.")))
            "record_send" -> record(request, request.optString("kind")).let { record ->
                JSONObject().put("message", when (val part = request.optString("part")) {
                    "notice" -> outgoing(user, request, "Te enviamos ${record.optString("title")}: ${record.optString("subtitle")}.")
                    else -> outgoing(user, request, "", "${record.optString("title")}.${if (part == "image") "png" else "pdf"}")
                })
            }
            "pos_action_preview" -> recordDetail(record(request, "pos")).let { pos ->
                JSONObject().put("summary", "${pos.optString("title")}: total ${pos.optInt("total")}, pagado ${pos.optInt("paid")}").put("hasInvoice", pos.optString("reference").isNotBlank())
                    .put("reason", if (pos.optInt("paid") > 0) "Tiene pagos: la devolucion registra contramovimientos." else "Sin pagos registrados.")
                    .put("canDelete", true).put("canRefund", pos.optInt("paid") > 0 && pos.optString("status") != "Devuelto").put("quoteID", "pos-${pos.optInt("id")}-${pos.optInt("paid")}")
            }
            "pos_delete" -> record(request, "pos").let { pos -> removeWhere("records") { it.optInt("id") == pos.optInt("id") }; JSONObject().put("notice", "${pos.optString("title")} eliminado.") }
            "pos_refund" -> record(request, "pos").let { pos -> pos.put("status", "Devuelto").put("refundReason", request.optString("reason")); JSONObject().put("notice", "Devolucion de ${pos.optString("title")} registrada.") }
            "reservation_cancel_preview" -> record(request, "reservations").let { reservation ->
                JSONObject().put("summary", "${reservation.optString("title")}: ${reservation.optString("subtitle")}, ${reservation.optString("date")}")
                    .put("reason", if (LocalDateTime.parse(reservation.optString("date").replace(' ', 'T')).isAfter(LocalDateTime.now().plusHours(24))) "Sin penalidad: faltan mas de 24 horas." else "Con penalidad: faltan menos de 24 horas.")
                    .put("canCancel", reservation.optBoolean("canCancel"))
            }
            "reservation_cancel" -> record(request, "reservations").let { reservation ->
                if (!reservation.optBoolean("canCancel")) throw Failure(409, "La reserva ya no se puede cancelar.")
                reservation.put("status", "Cancelada").put("canCancel", false).put("cancelReason", request.optString("reason"))
                JSONObject().put("notice", "Reserva ${reservation.optString("title")} cancelada.")
            }
            "payment_options" -> recordDetail(record(request, "pos")).let { pos -> JSONObject().put("total", pos.optInt("total")).put("paid", pos.optInt("paid")).put("pending", pos.optInt("total") - pos.optInt("paid")) }
            "payment_request" -> record(request, "pos").let { pos ->
                if (request.optLong("amount") <= 0) throw Failure(400, "Indica un monto valido.")
                JSONObject().put("message", outgoing(user, request, "Solicitud de pago de ${pos.optString("title")} por ${request.optLong("amount")}: https://www.nimbo.example/pagar/${pos.optInt("id")}?valor=${request.optLong("amount")}"))
            }
            "received_payments" -> objects("receivedPayments").filter { it.optString("kind") == request.optString("kind") && !it.has("appliedTo") && (!request.has("before") || it.optInt("id") < request.optInt("before")) }
                .sortedByDescending { it.optInt("id") }.let { all -> JSONObject().put("payments", JSONArray(all.take(3))).put("hasMore", all.size > 3) }
            "received_payment_add" -> record(request, "pos").let { pos ->
                request.getJSONArray("payments").let { chosen -> List(chosen.length()) { chosen.getJSONObject(it) } }.forEach { chosen ->
                    val payment = objects("receivedPayments").firstOrNull { it.optInt("id") == chosen.optInt("id") && it.optString("kind") == chosen.optString("kind") && !it.has("appliedTo") }
                        ?: throw Failure(409, "El pago ya no esta disponible.")
                    recordDetails(pos).getJSONArray("payments").put(paymentLine(payment))
                    payment.put("appliedTo", pos.optInt("id"))
                }
                JSONObject().put("ok", true)
            }
            "gift_delete" -> record(request, "gifts").let { gift -> gift.put("status", "Eliminado"); JSONObject().put("notice", "Bono ${gift.optString("number")} eliminado.") }
            // Sale, gift form and booking
            "sale_quote" -> saleQuote(user, request)
            "sale_create" -> saleCreate(user, request)
            "sale_quote_send" -> quoteOf(user, request).let { quote ->
                JSONObject().put("message", outgoing(user, request, "Cotizacion ${quote.optString("quoteID")} por ${pesos(quote.optDouble("total"))}", "Cotizacion ${quote.optString("quoteID")}.pdf"))
            }
            "payment_link_create" -> quoteOf(user, request).let { quote ->
                val link = JSONObject().put("quoteID", quote.optString("quoteID")).put("amount", quote.optDouble("balance"))
                    .put("url", "https://pagos.valleto.example/l/${quote.optString("quoteID")}-${state.getJSONArray("paymentLinks").length() + 1}")
                    .put("expiryDate", LocalDate.now(ZoneId.of("America/Bogota")).plusDays(2).toString())
                state.getJSONArray("paymentLinks").put(link)
                outgoing(user, request, "Paga ${pesos(link.optDouble("amount"))} en linea: ${link.optString("url")} (vence ${link.optString("expiryDate")})")
                link
            }
            "gift_create" -> giftCreate(user, request)
            "gift_update" -> saleRecord(user, request, "gifts", request.optInt("recordID")).let { gift ->
                val name = "Bono para ${request.optString("recipient")}"
                gift.put("from", request.optString("from")).put("recipient", request.optString("recipient")).put("dedication", request.optString("dedication"))
                    .put("name", name).put("summary", name).put("subtitle", name)
                recordDetails(gift).put("recipient", request.optString("recipient"))
                JSONObject().put("ok", true).put("gift", gift)
            }
            "booking_options" -> bookingOptions(user, request)
            "booking_slots" -> bookingService(user, request).let { service ->
                JSONObject().put("slots", JSONArray(state.getJSONArray("bookingHours").toList().map { "${request.optString("date")} $it" }.filterNot(::slotTaken)
                    .map { JSONObject().put("id", it).put("title", service.optString("title")).put("date", it.take(10)).put("time", it.drop(11)) }))
            }
            "booking_create" -> bookingCreate(user, request)
            // Service change, invoice profile and invoice reissue
            "service_change_candidates" -> serviceChangeView(serviceChangeRecord(user, request))
            "service_change_prepare" -> serviceChangePrepare(serviceChangeRecord(user, request), request)
            "service_change_apply", "service_change_accept" -> serviceChangeApply(user, request)
            "service_change_invoice_retry" -> serviceChangeInvoice(user, request, true)
            "service_change_cancel", "service_change_decline" -> serviceChangeRecord(user, request).let { record ->
                recordDetails(record).optJSONObject("serviceChange")?.takeIf { it.optBoolean("canCancel") } ?: throw Failure(409, "No hay un cambio por cancelar.")
                recordDetails(record).remove("serviceChange")
                serviceChangeView(record, "Cambio cancelado.")
            }
            "invoice_profile" -> invoiceProfileView(chatCustomer(user, request))
            "invoice_profile_save" -> invoiceProfileSave(chatCustomer(user, request), request.optJSONObject("profile") ?: JSONObject())
            "invoice_profile_reset" -> chatCustomer(user, request).let { state.getJSONObject("invoiceProfiles").remove("${it.optInt("id")}"); invoiceProfileView(it, "Se usaran los datos del cliente principal.") }
            "invoice_reissue_history" -> invoiceReissues(invoicedRecord(chatCustomer(user, request), request))
            "invoice_reissue_execute" -> invoiceReissue(chatCustomer(user, request), request)
            else -> throw Failure(400, "Accion desconocida: $action")
        }
    }

    private fun objects(key: String): List<JSONObject> = state.getJSONArray(key).let { array -> List(array.length()) { array.getJSONObject(it) } }

    private fun login(request: JSONObject): JSONObject {
        val user = objects("users").firstOrNull { it.optString("username") == request.optString("username") }
        // Refused credentials are a 403: a 401 is the app's answer for a missing or unknown session.
        if (user == null || user.optString("password") != request.optString("password")) throw Failure(403, "Usuario o clave incorrectos.")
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
        val group = state.getJSONArray("pdsGroup").toList()
        val contacts = objects("users").filter { it.optInt("id") != id }.map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name"))
            .put("employee_id", it.optInt("employeeID")).put("peer", it.optInt("employeeID") in group) }
        return JSONObject().put("threads", JSONArray(threads)).put("contacts", JSONArray(contacts))
    }

    private fun providerStatus(user: JSONObject): JSONObject {
        val employeeID = user.optInt("employeeID")
        val assignments = objects("assignments").filter { employeeID > 0 && it.optInt("employeeID") == employeeID }
        val finished = assignments.filter(::done)
        val portal = objects("providerPortal").firstOrNull { employeeID > 0 && it.optInt("employeeID") == employeeID } ?: JSONObject()
        val periods = objects("providerPeriods").filter { employeeID > 0 && it.optInt("employeeID") == employeeID }
        return JSONObject().put("profile", JSONObject().put("employeeID", employeeID))
            .put("assignments", JSONArray(assignments))
            .put("practice", JSONObject().put("hours", portal.optDouble("baseHours", 0.0) + finished.sumOf { it.optInt("durationMinutes") } / 60.0)
                .put("requiredHours", portal.optInt("requiredHours")).put("incentives", portal.optDouble("incentives", 0.0)))
            .put("commissions", JSONObject().put("total", finished.sumOf { it.optDouble("commission", 0.0) }).put("services", finished.size))
            .put("periods", JSONArray(periods.filter { !it.has("signedAt") }))
            .put("documents", JSONArray(periods.filter { it.has("signedAt") }.map { period ->
                JSONObject().put("id", period.optInt("id")).put("periodStart", period.optString("periodStart")).put("periodEnd", period.optString("periodEnd"))
                    .put("totalAmount", period.optDouble("totalAmount")).put("signedAt", period.optString("signedAt"))
            }))
    }

    // Provider portal
    private fun done(assignment: JSONObject) = assignment.optString("lifecycleState", assignment.optString("state")) in setOf("finished", "completed")

    private fun providerAssignments(user: JSONObject): List<JSONObject> {
        if (user.getJSONObject("access").optJSONObject("provider")?.optBoolean("enabled") != true) throw Failure(403, "Sin acceso al portal de prestadores.")
        return objects("assignments").filter { it.optInt("employeeID") == user.optInt("employeeID") }
    }

    /** Starts a pending service while none runs, or finishes the running one; answers the new status. */
    private fun providerService(user: JSONObject, request: JSONObject, start: Boolean): JSONObject {
        val mine = providerAssignments(user)
        val service = mine.firstOrNull { it.optInt("id") == request.optInt("assignmentID") } ?: throw Failure(404, "Servicio no encontrado.")
        val running = mine.firstOrNull { it.optString("startedAt").isNotBlank() && !done(it) }
        val now = LocalDateTime.now(ZoneId.of("America/Bogota")).withNano(0).toString().replace('T', ' ')
        if (start) {
            if (done(service) || running != null) throw Failure(409, "Ya hay un servicio en curso o este ya termino.")
            service.put("lifecycleState", "in_progress").put("startedAt", now)
        } else {
            if (running?.optInt("id") != service.optInt("id")) throw Failure(409, "Este servicio no esta en curso.")
            service.put("lifecycleState", "finished").put("finishedAt", now)
        }
        return providerStatus(user)
    }

    /** The provider's services of a month ("2026-12"), grouped by day. */
    private fun providerCalendar(user: JSONObject, month: String): JSONObject {
        val days = providerAssignments(user).filter { it.optString("startsAt").startsWith("$month-") }.groupBy { it.optString("startsAt").take(10) }.toSortedMap()
            .map { (date, entries) -> JSONObject().put("date", date).put("entries", JSONArray(entries)) }
        return JSONObject().put("month", month).put("days", JSONArray(days))
    }

    /** Signs, with the drawn signature, the provider's closed periods pending under the request's consent version. */
    private fun providerSignatureSave(user: JSONObject, request: JSONObject): JSONObject {
        providerAssignments(user)
        if (!request.optBoolean("confirmed") || !request.optString("signature").startsWith("data:image/png;base64,")) throw Failure(422, "Dibuja y confirma la firma.")
        val periods = objects("providerPeriods").filter {
            it.optInt("employeeID") == user.optInt("employeeID") && it.optBoolean("canSign") && it.optString("consentVersion") == request.optString("consentVersion")
        }
        if (periods.isEmpty()) throw Failure(409, "No hay documentos pendientes de firma.")
        val today = LocalDate.now(ZoneId.of("America/Bogota")).toString()
        periods.forEach { it.put("canSign", false).put("signedAt", today).put("signature", request.optString("signature")) }
        return providerStatus(user)
    }

    // Phone
    private fun softphoneAccount(user: JSONObject): JSONObject {
        if (!user.getJSONObject("access").optBoolean("phone")) throw Failure(403, "Sin acceso al telefono.")
        return objects("softphoneAccounts").firstOrNull { it.optInt("userID") == user.optInt("id") }
            ?.let { JSONObject(it.toString()).apply { remove("userID") } } ?: throw Failure(422, "No tienes una extension asignada.")
    }

    /** The target the central dials: an extension, or the line's prefix and the number with 57. */
    private fun softphoneDial(user: JSONObject, request: JSONObject): JSONObject {
        val account = softphoneAccount(user)
        val line = account.getJSONArray("lines").let { lines -> List(lines.length()) { lines.getJSONObject(it) } }
            .firstOrNull { it.optInt("id") == request.optInt("branchID") } ?: throw Failure(400, "Linea no valida.")
        val phone = request.optString("phone").trim()
        val target = if (phone.matches(Regex("[0-9]{3}"))) "sip:$phone@www.voip.example" else {
            val digits = phone.filter(Char::isDigit).let { if (it.length == 10) "57$it" else it }
            if (!digits.matches(Regex("57[0-9]{10}"))) throw Failure(400, "Numero no valido.")
            if (!line.optBoolean("canCall") || !line.optBoolean("externalCallsReady")) throw Failure(403, "Esta linea no tiene llamadas externas habilitadas.")
            "sip:${line.optString("prefix")}$digits@www.voip.example"
        }
        state.getJSONArray("softphoneCalls").put(JSONObject().put("extension", account.optString("extension")).put("lineID", line.optInt("id")).put("phone", phone).put("target", target))
        return JSONObject().put("target", target)
    }

    /** Ten extensions a page, from offset, whose name or extension holds the query. */
    private fun softphoneDirectory(user: JSONObject, request: JSONObject): JSONObject {
        softphoneAccount(user)
        val query = request.optString("query").trim().lowercase()
        val found = objects("extensions").filter { query in it.optString("name").lowercase() || query in it.optString("extension") }
        val offset = request.optInt("offset").coerceIn(0, found.size)
        return JSONObject().put("users", JSONArray(found.drop(offset).take(10))).put("hasMore", found.size > offset + 10)
    }

    /** The pushed call to this user's extension, or null. */
    private fun voipCall(user: JSONObject, request: JSONObject): JSONObject? {
        val extension = softphoneAccount(user).optString("extension")
        return objects("voipCalls").firstOrNull { it.optString("callID") == request.optString("callID") && it.optString("extension") == extension }
    }

    private fun voipActive(call: JSONObject?): Boolean = call?.optString("state") in setOf("ringing", "ready")

    /** The phone registered for the call: the central rings it. */
    private fun voipReady(user: JSONObject, request: JSONObject): JSONObject {
        val call = voipCall(user, request)
        if (!voipActive(call)) throw Failure(409, "La llamada ya no esta disponible.")
        call!!.put("state", "ready")
        invite?.invoke(call.optString("extension"), call.optString("callID"), call.optString("from"))
        return JSONObject().put("ok", true)
    }

    // Gallery
    private val uploads = mutableMapOf<String, MutableMap<Int, String>>()

    /** A branch of the user's whose gallery the user's access opens. */
    private fun galleryBranch(user: JSONObject, branchID: Int): Int {
        val branches = user.getJSONArray("branchIDs").let { ids -> List(ids.length()) { ids.getInt(it) } }
        if (!user.getJSONObject("access").optBoolean("gallery") || branchID !in branches) throw Failure(403, "Sin acceso a la galeria de esta sede.")
        return branchID
    }

    private fun galleryImage(user: JSONObject, id: Int): JSONObject =
        objects("gallery").firstOrNull { it.optInt("id") == id }?.also { galleryBranch(user, it.optInt("b_id")) } ?: throw Failure(404, "Imagen no encontrada.")

    private fun galleryChange(user: JSONObject, request: JSONObject, change: (JSONObject) -> Unit): JSONObject {
        change(galleryImage(user, request.optInt("id")))
        return JSONObject().put("ok", true)
    }

    /** The branch's images by position without their bytes; order_revision names the order of the shown ones. */
    private fun galleryList(user: JSONObject, branchID: Int): JSONObject {
        galleryBranch(user, branchID)
        val images = objects("gallery").filter { it.optInt("b_id") == branchID }.sortedBy { it.optInt("position") }.map { JSONObject(it.toString()).apply { remove("data") } }
        val shown = images.filter { !it.optBoolean("deleted") }
        return JSONObject().put("items", JSONArray(shown)).put("trash", JSONArray(images.filter { it.optBoolean("deleted") }))
            .put("order_revision", shown.joinToString("-") { "${it.optInt("id")}" })
    }

    /** Keeps each part; the last one makes a hidden image at the end of the branch's gallery. */
    private fun galleryUpload(user: JSONObject, request: JSONObject): JSONObject {
        val branchID = galleryBranch(user, request.optInt("b_id"))
        val parts = uploads.getOrPut(request.optString("uploadID")) { mutableMapOf() }.apply { put(request.optInt("part"), request.optString("data")) }
        if (parts.size == request.optInt("parts")) {
            uploads.remove(request.optString("uploadID"))
            val data = parts.toSortedMap().values.map { Base64.getDecoder().decode(it) }.reduce { a, b -> a + b }
            val gallery = objects("gallery")
            state.getJSONArray("gallery").put(JSONObject().put("id", (gallery.maxOfOrNull { it.optInt("id") } ?: 0) + 1).put("b_id", branchID)
                .put("name", request.optString("name")).put("mimeType", request.optString("mimeType")).put("caption", "").put("alt_text", "")
                .put("published", false).put("deleted", false).put("position", (gallery.maxOfOrNull { it.optInt("position") } ?: 0) + 1)
                .put("data", Base64.getEncoder().encodeToString(data)))
        }
        return JSONObject().put("received", parts.size)
    }

    /** Takes the new order only over the order it was made from (order_revision) and of the same images. */
    private fun galleryReorder(user: JSONObject, request: JSONObject): JSONObject {
        val current = galleryList(user, request.optInt("b_id"))
        if (current.optString("order_revision") != request.optString("order_revision")) throw Failure(409, "La galeria cambio. Recarga e intenta de nuevo.")
        val ids = request.getJSONArray("ids").let { array -> List(array.length()) { array.getInt(it) } }
        if (ids.sorted() != current.getJSONArray("items").let { array -> List(array.length()) { array.getJSONObject(it).optInt("id") } }.sorted()) throw Failure(422, "El orden no corresponde a la galeria.")
        val positions = objects("gallery").filter { it.optInt("id") in ids }.map { it.optInt("position") }.sorted()
        ids.forEachIndexed { index, id -> objects("gallery").first { it.optInt("id") == id }.put("position", positions[index]) }
        return galleryList(user, request.optInt("b_id"))
    }

    // Bold transfers
    /** The orders, for a user with administration access to some module. */
    private fun boldOrders(user: JSONObject): List<JSONObject> {
        val administration = user.getJSONObject("access").optJSONObject("administration") ?: JSONObject()
        if (administration.keySet().none { administration.optBoolean(it) }) throw Failure(403, "Sin acceso a las transferencias.")
        val today = LocalDate.now(ZoneId.of("America/Bogota"))
        return objects("boldOrders").onEach { if (!it.has("createdAt")) it.put("createdAt", today.minusDays(it.optLong("daysAgo")).toString()) }
            .sortedByDescending { it.optInt("id") }
    }

    private fun boldEmployees(user: JSONObject): List<JSONObject> {
        boldOrders(user)
        return objects("boldEmployees")
    }

    private fun boldOrder(user: JSONObject, batchID: Int): JSONObject = boldOrders(user).firstOrNull { it.optInt("id") == batchID } ?: throw Failure(404, "Orden no encontrada.")

    /** An order with its total and recipients counted from its items. */
    private fun boldCounted(order: JSONObject): JSONObject = JSONObject(order.toString()).apply {
        val items = order.getJSONArray("items").let { array -> List(array.length()) { array.getJSONObject(it) } }
        put("total", items.sumOf { it.optDouble("amount", 0.0) }).put("itemCount", items.size)
    }

    /** An order as the lists show it: counted, without its items. */
    private fun boldSummary(order: JSONObject): JSONObject = boldCounted(order).apply { remove("items") }

    private fun boldHome(user: JSONObject): JSONObject {
        val orders = boldOrders(user).map(::boldSummary)
        return JSONObject().put("pending", JSONArray(orders.filter { it.optString("status") == "pending" }))
            .put("recent", JSONArray(orders.filter { it.optString("status") != "pending" }.take(5))).put("options", state.getJSONObject("boldOptions"))
    }

    /** Orders created from..to whose status passes the filter, older than beforeID, boldPageSize a page. */
    private fun boldHistory(user: JSONObject, request: JSONObject): JSONObject {
        val found = boldOrders(user).filter { order ->
            order.optString("createdAt").take(10) in request.optString("from")..request.optString("to") &&
                (request.optString("filter") in setOf("", "all") || order.optString("status") == request.optString("filter")) &&
                (request.optInt("beforeID") == 0 || order.optInt("id") < request.optInt("beforeID"))
        }
        val size = state.optInt("boldPageSize", 20)
        return JSONObject().put("orders", JSONArray(found.take(size).map(::boldSummary))).put("hasMore", found.size > size)
    }

    /** A pending order of the request's items; the same requestID gives back the order it made. Linked employees must match their profile. */
    private fun boldCreate(user: JSONObject, request: JSONObject): JSONObject {
        boldOrders(user).firstOrNull { it.optString("requestID") == request.optString("requestID") }?.let { return JSONObject().put("order", boldSummary(it)) }
        val items = request.getJSONArray("items").let { array -> List(array.length()) { array.getJSONObject(it) } }
        if (items.isEmpty()) throw Failure(422, "Agrega al menos un destinatario.")
        val nextItem = (objects("boldOrders").flatMap { order -> List(order.getJSONArray("items").length()) { order.getJSONArray("items").getJSONObject(it).optInt("id") } }.maxOrNull() ?: 0) + 1
        val rows = items.mapIndexed { index, item ->
            val amount = item.optString("amount").toDoubleOrNull() ?: 0.0
            if (amount <= 0 || item.optString("recipient_name").isBlank() || item.optString("document_number").isBlank()) throw Failure(422, "Cada destinatario necesita nombre, documento y valor.")
            if (if (item.optString("method") == "ach") item.optString("account_number").isBlank() else item.optString("transfer_key").isBlank()) throw Failure(422, "Falta la llave o la cuenta de ${item.optString("recipient_name")}.")
            item.optString("employee_id").toIntOrNull()?.let { id ->
                if (boldEmployees(user).none { it.optInt("id") == id && it.optString("profileHash") == item.optString("employee_profile_hash") }) throw Failure(409, "Los datos del empleado cambiaron. Vuelve a vincularlo.")
            }
            JSONObject().put("id", nextItem + index).put("recipientName", item.optString("recipient_name")).put("amount", amount).put("method", item.optString("method"))
                .put("bankName", item.optString("bank_name")).put("accountNumber", item.optString("account_number")).put("transferKey", item.optString("transfer_key"))
                .put("reference", item.optString("reference")).put("employeeID", item.optString("employee_id")).put("status", "pending").put("statusLabel", "Pendiente")
        }
        val order = JSONObject().put("id", (objects("boldOrders").maxOfOrNull { it.optInt("id") } ?: 0) + 1).put("requestID", request.optString("requestID"))
            .put("status", "pending").put("statusLabel", "Pendiente").put("createdAt", LocalDate.now(ZoneId.of("America/Bogota")).toString())
            .put("createdBy", user.optString("name")).put("items", JSONArray(rows))
        order.put("manifestHash", "%08x".format(order.getJSONArray("items").toString().hashCode()))
        state.getJSONArray("boldOrders").put(order)
        return JSONObject().put("order", boldSummary(order))
    }

    /** Approves (sent, with receipts) or rejects a pending order whose manifest is the one the user saw. */
    private fun boldDecide(user: JSONObject, request: JSONObject, approve: Boolean): JSONObject {
        val order = boldOrder(user, request.optInt("batchID"))
        if (order.optString("status") != "pending") throw Failure(409, "La orden ya no esta pendiente.")
        if (order.optString("manifestHash") != request.optString("manifestHash")) throw Failure(409, "La orden cambio. Actualiza y revisala de nuevo.")
        val (status, label) = if (approve) "sent" to "Enviada" else "rejected" to "Rechazada"
        order.put("status", status).put("statusLabel", label).put("reason", request.optString("reason")).put("decidedBy", user.optString("name"))
        order.getJSONArray("items").let { items -> List(items.length()) { items.getJSONObject(it) } }.forEach { it.put("status", status).put("statusLabel", label).put("hasReceipt", approve) }
        return JSONObject().put("order", boldCounted(order))
    }

    /** Where a sent transfer's receipt is: on the app's own host, whose documents this stand-in serves (see document). */
    private fun boldReceipt(user: JSONObject, request: JSONObject): JSONObject {
        val items = boldOrder(user, request.optInt("batchID")).getJSONArray("items").let { array -> List(array.length()) { array.getJSONObject(it) } }
        val item = items.firstOrNull { it.optInt("id") == request.optInt("itemID") && it.optBoolean("hasReceipt") } ?: throw Failure(404, "Comprobante no disponible.")
        return JSONObject().put("documentURL", "https://www.nimbo.example/comprobantes/${item.optInt("id")}.pdf")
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

    // PDS
    private fun pdsAccess(user: JSONObject, flag: String) {
        val pds = user.getJSONObject("access").optJSONObject("pds")
        if (pds?.optBoolean("view") != true || !pds.optBoolean(flag)) throw Failure(403, "Sin permiso para esta opcion de PDS.")
    }

    private fun removeWhere(key: String, test: (JSONObject) -> Boolean) {
        val array = state.getJSONArray(key)
        (array.length() - 1 downTo 0).filter { test(array.getJSONObject(it)) }.forEach { array.remove(it) }
    }

    private fun pdsToday() = LocalDate.now(ZoneId.of("America/Bogota"))

    private fun pdsProviders(branchID: Int) = objects("pdsProviders").filter { it.optInt("branchID") == branchID }

    private fun pdsProvider(id: Int) = objects("pdsProviders").firstOrNull { it.optInt("id") == id } ?: throw Failure(404, "PDS no encontrado.")

    /** Branch 0 means every city and provider 0 every PDS; the dates bound the range. */
    private fun pdsAssignments(request: JSONObject): List<JSONObject> = objects("pdsAssignments").filter {
        (request.optInt("branchID") == 0 || it.optInt("branchID") == request.optInt("branchID")) &&
            (request.optInt("providerID") == 0 || it.optInt("providerID") == request.optInt("providerID")) &&
            it.optString("date") >= request.optString("from") && it.optString("date") <= request.optString("to")
    }.map { assignment ->
        JSONObject(assignment.toString()).put("provider", pdsProvider(assignment.optInt("providerID")).optString("name"))
            .put("branch", objects("pdsLocations").firstOrNull { it.optInt("id") == assignment.optInt("branchID") }?.optString("city").orEmpty())
            .put("canRemove", assignment.optBoolean("active") && !assignment.optBoolean("paid"))
    }

    private fun pdsAssignmentDelete(request: JSONObject): JSONObject {
        val assignment = objects("pdsAssignments").firstOrNull { it.optInt("id") == request.optInt("assignmentID") && it.optBoolean("active") }
            ?: throw Failure(404, "Asignamiento no encontrado.")
        if (assignment.optBoolean("paid")) throw Failure(409, "Un asignamiento pagado no se puede eliminar.")
        assignment.put("active", false).put("reason", request.optString("reason"))
        return JSONObject().put("ok", true)
    }

    private fun pdsBooking(booking: JSONObject): JSONObject = JSONObject(booking.toString())
        .put("assigned", JSONArray(objects("pdsAssignments").filter { it.optInt("reservationID") == booking.optInt("id") && it.optBoolean("active") }.map {
            JSONObject().put("id", it.optInt("id")).put("providerID", it.optInt("providerID")).put("name", pdsProvider(it.optInt("providerID")).optString("name")).put("paid", it.optBoolean("paid"))
        }))
        .put("providers", JSONArray(pdsProviders(booking.optInt("branchID")).map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("active", it.optBoolean("active")) }))

    private fun pdsAssign(request: JSONObject): JSONObject {
        val booking = objects("pdsBookings").firstOrNull { it.optInt("id") == request.optInt("reservationID") && it.optString("code") == request.optString("code") }
            ?: throw Failure(404, "Reserva no encontrada.")
        val provider = pdsProvider(request.optInt("providerID"))
        if (pdsBooking(booking).getJSONArray("assigned").length() >= booking.optInt("capacity") || !provider.optBoolean("active")) throw Failure(409, "No se puede asignar este PDS.")
        state.getJSONArray("pdsAssignments").put(JSONObject().put("id", (objects("pdsAssignments").maxOfOrNull { it.optInt("id") } ?: 0) + 1)
            .put("providerID", provider.optInt("id")).put("branchID", booking.optInt("branchID")).put("reservationID", booking.optInt("id"))
            .put("code", booking.optString("code")).put("posID", booking.optInt("posID")).put("service", booking.optString("service"))
            .put("date", booking.optString("date").take(10)).put("base", booking.optDouble("base")).put("amount", booking.optDouble("commission"))
            .put("active", true).put("paid", false))
        return JSONObject().put("ok", true)
    }

    private fun pdsShifts(branchID: Int) = objects("pdsShifts").filter { it.optInt("branchID") == branchID }

    private fun pdsCalendar(request: JSONObject): JSONObject {
        val shifts = pdsShifts(request.optInt("branchID")).filter { it.optString("date") >= request.optString("from") && it.optString("date") <= request.optString("to") }
        return JSONObject().put("days", JSONArray(shifts.groupBy { it.optString("date") }.toSortedMap().map { (date, day) ->
            JSONObject().put("date", date).put("count", day.size).put("names", day.joinToString(", ") { pdsProvider(it.optInt("providerID")).optString("name") })
        }))
    }

    /** A day from today on can be edited by a user with calendarEdit; saving replaces its shifts with the selected entries. */
    private fun pdsDay(user: JSONObject, request: JSONObject): JSONObject {
        val branchID = request.optInt("branchID")
        val date = request.optString("date")
        val canEdit = !LocalDate.parse(date).isBefore(pdsToday())
        request.optJSONArray("entries")?.let { entries ->
            if (!canEdit) throw Failure(403, "Esta fecha es de solo lectura.")
            pdsAccess(user, "calendarEdit")
            removeWhere("pdsShifts") { it.optInt("branchID") == branchID && it.optString("date") == date }
            List(entries.length()) { entries.getJSONObject(it) }.filter { it.optBoolean("selected") }.forEach {
                state.getJSONArray("pdsShifts").put(JSONObject().put("branchID", branchID).put("providerID", it.optInt("providerID")).put("date", date)
                    .put("start", it.optString("start")).put("end", it.optString("end")).put("checkedIn", it.optBoolean("checkedIn")))
            }
        }
        return JSONObject().put("date", date).put("canEdit", canEdit)
            .put("providers", JSONArray(pdsProviders(branchID).map { JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("type", it.optString("type")).put("active", it.optBoolean("active")) }))
            .put("entries", JSONArray(pdsShifts(branchID).filter { it.optString("date") == date }))
    }

    /** With a kind the request enrolls (enroll, create) or deletes a PDS's fingerprint; the answer is the branch's list. */
    private fun pdsFingers(request: JSONObject): JSONObject {
        val branchID = request.optInt("branchID")
        val providerID = request.optInt("providerID")
        when (request.optString("kind")) {
            "enroll", "create" -> {
                removeWhere("pdsFingers") { it.optInt("providerID") == providerID }
                state.getJSONArray("pdsFingers").put(JSONObject().put("branchID", pdsProvider(providerID).optInt("branchID")).put("providerID", providerID)
                    .put("enrolledAt", pdsToday().toString()).put("serial", request.optString("serial")))
            }
            "delete" -> removeWhere("pdsFingers") { it.optInt("providerID") == providerID }
        }
        return JSONObject().put("providers", JSONArray(pdsProviders(branchID).filter { it.optBoolean("active") }))
            .put("fingers", JSONArray(objects("pdsFingers").filter { it.optInt("branchID") == branchID }.map {
                JSONObject(it.toString()).put("id", it.optInt("providerID")).put("name", pdsProvider(it.optInt("providerID")).optString("name"))
            }))
    }

    private fun pdsCreate(request: JSONObject): JSONObject {
        if (listOf("firstName", "lastName", "document", "branchID").any { request.optString(it).isBlank() }) throw Failure(422, "Completa los datos del PDS.")
        val id = (objects("pdsProviders").maxOfOrNull { it.optInt("id") } ?: 0) + 1
        state.getJSONArray("pdsProviders").put(JSONObject(request.toString()).put("id", id)
            .put("name", "${request.optString("firstName")} ${request.optString("lastName")}").put("code", "N${id}".padEnd(4, 'X').take(4))
            .put("type", "PDS").put("active", true))
        return JSONObject().put("ok", true).put("providerID", id)
    }

    private fun pdsSearch(request: JSONObject): JSONObject {
        val query = request.optString("query").trim().lowercase()
        if (query.length < 3) throw Failure(422, "Escribe al menos 3 caracteres.")
        return JSONObject().put("results", JSONArray(objects("pdsBeneficiaries").filter { query in it.optString("name").lowercase() || query in it.optString("document") }))
    }

    // Mail
    /** The mail accounts the user reads; without access.mail, none. */
    private fun mailAccounts(user: JSONObject): List<JSONObject> {
        if (!user.getJSONObject("access").optBoolean("mail")) throw Failure(403, "Sin acceso al correo.")
        return objects("mailAccounts").filter { it.getJSONArray("users").toString().contains(Regex("\\b${user.optInt("id")}\\b")) }
    }

    private fun mailAccount(user: JSONObject, request: JSONObject): JSONObject =
        mailAccounts(user).firstOrNull { it.optInt("id") == request.optInt("accountID") } ?: throw Failure(404, "Cuenta de correo no encontrada.")

    private fun mailFolders(account: JSONObject): List<JSONObject> = account.getJSONArray("folders").let { folders -> List(folders.length()) { folders.getJSONObject(it) } }

    private fun mailIn(account: JSONObject, folder: String): List<JSONObject> =
        objects("mail").filter { it.optInt("accountID") == account.optInt("id") && it.optString("folder") == folder }

    private fun mailFind(user: JSONObject, request: JSONObject): JSONObject =
        mailIn(mailAccount(user, request), request.optString("folder")).firstOrNull { it.optInt("uid") == request.optInt("uid") } ?: throw Failure(404, "Mensaje no encontrado.")

    /** A folder's rows, newest first; a search keeps those whose sender, subject or text holds it. */
    private fun mailMessages(user: JSONObject, request: JSONObject): List<JSONObject> {
        val search = request.optString("search").trim().lowercase()
        return mailIn(mailAccount(user, request), request.optString("folder")).filter { mail ->
            listOf(mail.getJSONObject("from").optString("name"), mail.getJSONObject("from").optString("email"), mail.optString("subject"), mail.optString("text"))
                .any { it.lowercase().contains(search) }
        }.sortedWith(compareByDescending<JSONObject> { it.optString("date") }.thenByDescending { it.optInt("uid") }).map { mail ->
            JSONObject().put("uid", mail.optInt("uid")).put("from", mail.getJSONObject("from")).put("subject", mail.optString("subject"))
                .put("preview", mail.optString("text").take(120)).put("date", mail.optString("date")).put("seen", !mail.optBoolean("unread"))
                .put("flagged", mail.optBoolean("flagged")).put("hasAttachments", mail.getJSONArray("attachments").length() > 0)
        }
    }

    private fun mailFolderCreate(user: JSONObject, request: JSONObject): JSONObject {
        val account = mailAccount(user, request)
        val name = request.optString("name").trim()
        if (name.isEmpty()) throw Failure(422, "Escribe el nombre de la carpeta.")
        if (mailFolders(account).any { it.optString("name").equals(name, true) }) throw Failure(409, "Ya existe una carpeta con ese nombre.")
        val folder = JSONObject().put("name", name).put("label", name).put("role", "")
        account.getJSONArray("folders").put(folder)
        return JSONObject().put("folder", folder)
    }

    /** "delete" removes the messages; "trash" moves them to the account's trash folder. */
    private fun mailRemove(user: JSONObject, request: JSONObject, uids: List<Int>, operation: String): JSONObject {
        val account = mailAccount(user, request)
        val trash = mailFolders(account).first { it.optString("role") == "trash" }.optString("name")
        val mail = state.getJSONArray("mail")
        val chosen = mailIn(account, request.optString("folder")).filter { it.optInt("uid") in uids }
        if (operation == "delete") chosen.forEach { message -> mail.remove((0 until mail.length()).first { mail.getJSONObject(it) === message }) }
        else if (operation == "trash") chosen.forEach { it.put("folder", trash) }
        else throw Failure(400, "Operacion desconocida.")
        return JSONObject().put("count", chosen.size)
    }

    /** Flags, read state, or delete (in the trash for good, elsewhere to the trash). */
    private fun mailAction(user: JSONObject, request: JSONObject): JSONObject {
        val mail = mailFind(user, request)
        when (val operation = request.optString("operation")) {
            "flag", "unflag" -> mail.put("flagged", operation == "flag")
            "seen", "unseen" -> mail.put("unread", operation == "unseen")
            "delete" -> return mailRemove(user, request, listOf(mail.optInt("uid")),
                if (mailFolders(mailAccount(user, request)).any { it.optString("name") == mail.optString("folder") && it.optString("role") == "trash" }) "delete" else "trash")
            else -> throw Failure(400, "Operacion desconocida.")
        }
        return JSONObject().put("ok", true)
    }

    /** Keeps the sent mail, with its attachments' names and sizes, in the account's sent folder. */
    private fun mailSend(user: JSONObject, request: JSONObject): JSONObject {
        val account = mailAccount(user, request)
        if ((request.optJSONArray("to")?.length() ?: 0) == 0) throw Failure(422, "Indica al menos un destinatario.")
        val uid = objects("mail").maxOf { it.optInt("uid") } + 1
        val attachments = request.optJSONArray("attachments") ?: JSONArray()
        val kept = JSONArray(List(attachments.length()) { index -> attachments.getJSONObject(index).let { file ->
            JSONObject().put("id", index + 1).put("name", file.optString("name")).put("mime", file.optString("mime"))
                .put("size", java.util.Base64.getDecoder().decode(file.optString("data")).size)
        } })
        state.getJSONArray("mail").put(JSONObject().put("uid", uid).put("to", user.optInt("id")).put("unread", false).put("accountID", account.optInt("id"))
            .put("folder", mailFolders(account).firstOrNull { it.optString("role") == "sent" }?.optString("name") ?: "Sent")
            .put("from", JSONObject().put("name", account.optString("name")).put("email", account.optString("email")))
            .put("recipients", request.getJSONArray("to")).put("cc", request.optJSONArray("cc") ?: JSONArray()).put("bcc", request.optJSONArray("bcc") ?: JSONArray())
            .put("subject", request.optString("subject")).put("text", request.optString("text")).put("mode", request.optString("mode"))
            .put("reference", request.optInt("uid")).put("date", java.time.LocalDateTime.now(java.time.ZoneId.of("America/Bogota")).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
            .put("flagged", false).put("attachments", kept).put("images", JSONArray()))
        return JSONObject().put("uid", uid)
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

    /**
     * A report of one kind for one company (the first when none is chosen), with its dates or year in the subtitle, computed from the
     * company's figures of each day (sales and expenses, daysAgo): the daily kinds day by day within from..to, monthly the result of each
     * month of the year, annual the sales of each year up to it, the comparison each month's sales of the year and the year before, and the
     * overview the last 30 days. Its points make one titled section and a chart.
     */
    private fun partnerReport(user: JSONObject, request: JSONObject): JSONObject {
        allowed(user, "partnerReports")
        val companies = objects("partnerCompanies")
        val company = companies.firstOrNull { it.optInt("id") == request.optInt("companyID") } ?: companies.first()
        val today = LocalDate.now()
        val days = objects("partnerFigures").filter { it.optInt("companyID") == company.optInt("id") }.map { today.minusDays(it.optLong("daysAgo")).toString() to it }
        val year = request.optInt("year", today.year)
        fun sum(figures: List<Pair<String, JSONObject>>, key: String) = figures.sumOf { it.second.optLong(key) }
        fun point(label: String, value: Long, series: String = "") = JSONObject().put("label", label).put("value", value).put("series", series)
        val (title, points) = when (val kind = request.optString("report")) {
            "sales_daily", "expenses_daily" -> kind.substringBefore('_').let { key ->
                (if (key == "sales") "Ventas por dia" else "Gastos por dia") to days.filter { it.first in request.optString("from")..request.optString("to") }
                    .groupBy { it.first }.toSortedMap().map { (day, figures) -> point(day, sum(figures, key)) }
            }
            "monthly" -> "Resultado por mes de $year" to days.filter { it.first.startsWith("$year-") }.groupBy { it.first.take(7) }.toSortedMap()
                .map { (month, figures) -> point(month, sum(figures, "sales") - sum(figures, "expenses")) }
            "annual" -> "Ventas por ano hasta $year" to days.filter { it.first.take(4).toInt() <= year }.groupBy { it.first.take(4) }.toSortedMap()
                .map { (each, figures) -> point(each, sum(figures, "sales")) }
            "comparison" -> "Ventas de $year frente a ${year - 1}" to days.filter { it.first.take(4).toInt() in year - 1..year }.groupBy { it.first.substring(5, 7) to it.first.take(4) }
                .toSortedMap(compareBy({ it.first }, { it.second })).map { (month, figures) -> point("Mes ${month.first}", sum(figures, "sales"), month.second) }
            else -> days.filter { it.first > today.minusDays(30).toString() }.let { last ->
                "Ultimos 30 dias" to listOf(point("Ventas", sum(last, "sales")), point("Gastos", sum(last, "expenses")), point("Resultado", sum(last, "sales") - sum(last, "expenses")))
            }
        }
        val rows = points.map { JSONObject().put("title", listOf(it.optString("label"), it.optString("series")).filter(String::isNotBlank).joinToString(" · ")).put("value", pesos(it.optDouble("value"))) }
        val subtitle = listOf(company.getString("name"), request.optString("from"), request.optString("to"), request.optString("year")).filter { it.isNotBlank() }.joinToString(" · ")
        return JSONObject().put("companyID", company.optInt("id")).put("companies", JSONArray(companies)).put("subtitle", subtitle)
            .put("sections", JSONArray().put(JSONObject().put("title", title).put("rows", JSONArray(rows))))
            .put("charts", JSONArray().put(JSONObject().put("title", "Grafico: $title").put("unit", "COP").put("points", JSONArray(points))))
    }

    // Settings
    /** Keeps the branches among the user's own and answers with the saved set. */
    private fun savePreferences(user: JSONObject, request: JSONObject): JSONObject {
        val own = user.getJSONArray("branchIDs").let { ids -> List(ids.length()) { ids.getInt(it) } }
        val wanted = request.getJSONArray("branchIDs").let { ids -> List(ids.length()) { ids.getInt(it) } }.filter { it in own }.sorted()
        state.getJSONObject("preferences").put("${user.optInt("id")}", JSONArray(wanted))
        return JSONObject().put("branchIDs", JSONArray(wanted)).put("pushDeliveryReady", state.getJSONObject("pushTokens").has("${user.optInt("id")}"))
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
        return JSONObject().put("mediaBase64", message.optString("data")).put("mimeType", message.optString("mimeType", "application/octet-stream"))
    }

    // Customer panel
    /** The customer linked to the request's chat (its clientID), or null when the chat has none. */
    private fun customerOf(user: JSONObject, request: JSONObject): JSONObject? =
        chat(user, request).optInt("clientID").let { id -> objects("customers").firstOrNull { it.optInt("id") == id } }

    /** The customer's records of one kind (pos, reservations, gifts), newest first. */
    private fun recordsOf(customer: JSONObject?, kind: String): List<JSONObject> =
        objects("records").filter { customer != null && it.optInt("customerID") == customer.optInt("id") && it.optString("kind") == kind }.sortedByDescending { it.optString("startsAt") }

    /**
     * A message from the business to the request's chat, on the chat's channel, once per requestID: a text, or a placeholder
     * document (the recordFiles pdf or png) named fileName with the text as its caption.
     */
    private fun outgoing(user: JSONObject, request: JSONObject, text: String, fileName: String? = null): JSONObject = chat(user, request).let { chat ->
        chat.put("date", now())
        val message = JSONObject().put("text", text).also { if (request.has("requestID")) it.put("requestID", request.getString("requestID")) }
        val fields = JSONObject().put("outgoing", true).put("delivery", "sent").put("channel", chat.optString("channel")).put("responderName", user.optString("name"))
        if (fileName != null) {
            val png = fileName.endsWith(".png")
            message.put("fileName", fileName).put("data", state.getJSONObject("recordFiles").getString(if (png) "png" else "pdf"))
            fields.put("mimeType", if (png) "image/png" else "application/pdf")
        }
        append(chat.optString("id"), message, fields)
    }

    /** A new person, or a company (document type 2), linked to the request's chat. */
    private fun contactRegister(user: JSONObject, request: JSONObject): JSONObject {
        val company = request.optString("documentType") == "2"
        val name = if (company) request.optString("company").trim() else "${request.optString("firstName").trim()} ${request.optString("lastName").trim()}".trim()
        if (name.isBlank()) throw Failure(400, if (company) "Escribe la razon social." else "Escribe nombres y apellidos.")
        val customer = JSONObject().put("id", objects("customers").maxOf { it.optInt("id") } + 1).put("name", name).put("phone", request.optString("phone").filter(Char::isDigit))
            .put("email", request.optString("email")).put("points", 0).put("pointsValue", 0).put("notes", "").put("personType", if (company) "company" else "person")
            .put("documentType", request.optString("documentType")).put("documentNumber", request.optString("legalID"))
        chat(user, request).put("clientID", customer.optInt("id"))
        state.getJSONArray("customers").put(customer)
        return JSONObject().put("ok", true).put("clientID", customer.optInt("id"))
    }

    private fun availabilityProviders(user: JSONObject, request: JSONObject): List<JSONObject> =
        chat(user, request).optInt("branchID").let { branchID -> objects("availabilityProviders").filter { it.optInt("branchID") == branchID } }

    /** Each free provider of the service with her times of the day, slotsPerHour of them in each hour; a past date or too few providers give a message instead. */
    private fun availability(user: JSONObject, request: JSONObject): JSONObject {
        val service = objects("catalog").firstOrNull { it.optInt("id") == request.optInt("itemID") } ?: throw Failure(404, "Servicio no encontrado.")
        if (LocalDate.parse(request.optString("date")).isBefore(LocalDate.now(ZoneId.of("America/Bogota")))) return JSONObject().put("message", "La fecha ya paso.").put("groups", JSONArray())
        val providers = availabilityProviders(user, request).filter { provider ->
            provider.getJSONArray("serviceIDs").toList().contains(service.optInt("id")) && request.optInt("providerID").let { it == 0 || it == provider.optInt("id") }
        }
        if (providers.size < request.optInt("quantity", 1)) return JSONObject().put("message", "No hay ${request.optInt("quantity", 1)} prestadoras libres para ${service.optString("name")}.").put("groups", JSONArray())
        return JSONObject().put("message", "").put("groups", JSONArray(providers.map { provider ->
            JSONObject().put("name", provider.optString("name")).put("times", JSONArray(provider.getJSONArray("times").toList().map { it.toString() }
                .groupBy { it.take(2) }.values.flatMap { it.take(request.optInt("slotsPerHour", 2)) }))
        }))
    }

    // Quick replies, plans, gift motifs and manual payment
    private fun planText(itemID: Int, language: String): String {
        val plans = state.getJSONObject("plans")
        val plan = plans.getJSONArray("categories").let { list -> List(list.length()) { list.getJSONObject(it) } }
            .flatMap { category -> category.getJSONArray("items").let { list -> List(list.length()) { list.getJSONObject(it) } } }
            .firstOrNull { it.optInt("id") == itemID } ?: throw Failure(404, "Plan no encontrado.")
        val name = plans.getJSONArray("languages").let { list -> List(list.length()) { list.getJSONObject(it) } }.firstOrNull { it.optString("id") == language }?.optString("name")
            ?: throw Failure(422, "Idioma no disponible.")
        return "Plan: ${plan.optString("name")} ($name)"
    }

    private fun motif(id: Int): JSONObject = objects("giftMotifs").flatMap { category -> category.getJSONArray("items").let { list -> List(list.length()) { list.getJSONObject(it) } } }
        .firstOrNull { it.optInt("id") == id } ?: throw Failure(404, "Motivo no encontrado.")

    /** A motif's design, served as its PNG at the previewURL that gift_motif_categories gives. */
    private fun motifPreview(exchange: HttpExchange) {
        val bytes = synchronized(this) { runCatching { Base64.getDecoder().decode(motif(exchange.requestURI.path.substringAfterLast('/').removeSuffix(".png").toInt()).optString("image")) }.getOrNull() }
        file(exchange, "image/png", bytes)
    }

    /** Answers a file's bytes with its type, or 404 without them. */
    private fun file(exchange: HttpExchange, type: String, bytes: ByteArray?) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (bytes != null) it.write(bytes) }
    }

    private fun batchesOf(key: String, chat: JSONObject): List<JSONObject> = objects(key).filter { it.optString("chatID") == chat.optString("id") }

    private fun batchOf(key: String, user: JSONObject, request: JSONObject): JSONObject =
        batchesOf(key, chat(user, request)).firstOrNull { it.optString("id") == request.optString("batchID") } ?: throw Failure(404, "Envio no encontrado.")

    /** A pending batch of the request's items for its chat. */
    private fun batchStart(key: String, user: JSONObject, request: JSONObject, fields: JSONObject): JSONObject {
        val items = request.optJSONArray("itemIDs") ?: JSONArray()
        if (items.length() == 0) throw Failure(422, "Elige al menos un elemento.")
        val batch = JSONObject(fields.toString()).put("id", "$key-${objects(key).size + 1}").put("chatID", chat(user, request).optString("id")).put("status", "pending")
            .put("completed", 0).put("total", items.length()).put("itemIDs", items)
        state.getJSONArray(key).put(batch)
        return batch
    }

    /** Sends the batch's item at the cursor, when it is the next one, and completes the batch after the last. */
    private fun batchStep(key: String, user: JSONObject, request: JSONObject, text: (Int, JSONObject) -> String): JSONObject {
        val batch = batchOf(key, user, request)
        val done = batch.optInt("completed")
        if (batch.optString("status") == "pending" && request.optInt("cursor") == done) {
            outgoing(user, request, text(batch.getJSONArray("itemIDs").getInt(done), batch))
            batch.put("completed", done + 1).put("status", if (done + 1 >= batch.optInt("total")) "complete" else "pending")
        }
        return batch
    }

    /** A payment registered by hand in one of the user's branches, unassigned to a POS; it shows in its kind's payments report. */
    private fun paymentCreate(user: JSONObject, request: JSONObject): JSONObject {
        allowed(user, "reports")
        objects("payments").firstOrNull { request.has("requestID") && it.optString("requestID") == request.optString("requestID") }?.let { return JSONObject().put("paymentID", it.optInt("id")) }
        val branchIDs = user.getJSONArray("branchIDs").let { ids -> List(ids.length()) { ids.getInt(it) } }
        if (!request.optBoolean("confirmed") || request.optLong("amount") <= 0 || request.optString("reference").isBlank() || request.optString("data").isBlank() || request.optInt("branchID") !in branchIDs)
            throw Failure(422, "Revisa la sede, la referencia, el monto y el comprobante.")
        val date = LocalDate.parse(request.optString("date").take(10))
        val id = objects("payments").maxOf { it.optInt("id") } + 1
        state.getJSONArray("payments").put(JSONObject().put("id", id).put("requestID", request.optString("requestID")).put("kind", request.optString("kind"))
            .put("daysAgo", java.time.temporal.ChronoUnit.DAYS.between(date, LocalDate.now(ZoneId.of("America/Bogota")))).put("branchID", request.optInt("branchID"))
            .put("title", "Pago manual #$id").put("detail", "Ref. ${request.optString("reference")} · sin asignar")
            .put("value", "$ " + java.text.NumberFormat.getIntegerInstance(java.util.Locale.GERMANY).format(request.optLong("amount"))))
        return JSONObject().put("paymentID", id)
    }

    // Record detail, payments and the gift card
    /**
     * The documents of the hosts the app trusts (its own and the gifts'), which can't be had here: the app fetches them from this
     * endpoint by the same path. A record's documentURL (a gift's with .png for its image) or a sent transfer's receipt gets the
     * placeholder recordFiles pdf or png, as record_send posts them; any other path 404.
     */
    private fun document(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val png = path.endsWith(".png")
        val bytes = synchronized(this) {
            val known = objects("records").any { record -> java.net.URI(record.optString("documentURL")).path.let { it == path || record.optString("kind") == "gifts" && it.replace(".pdf", ".png") == path } } ||
                objects("boldOrders").flatMap { order -> order.getJSONArray("items").let { items -> List(items.length()) { items.getJSONObject(it) } } }
                    .any { it.optBoolean("hasReceipt") && path == "/comprobantes/${it.optInt("id")}.pdf" }
            if (known) Base64.getDecoder().decode(state.getJSONObject("recordFiles").getString(if (png) "png" else "pdf")) else null
        }
        file(exchange, if (png) "image/png" else "application/pdf", bytes)
    }

    private fun record(request: JSONObject, kind: String): JSONObject =
        objects("records").firstOrNull { it.optInt("id") == request.optInt("recordID") && it.optString("kind") == kind } ?: throw Failure(404, "Registro no encontrado.")

    /** The record's own lines, payments and gift fields (seed recordDetails, by id); made empty for a record that has none. */
    private fun recordDetails(record: JSONObject): JSONObject = state.getJSONObject("recordDetails").let { all ->
        all.optJSONObject("${record.optInt("id")}") ?: JSONObject().put("lines", JSONArray()).put("payments", JSONArray()).also { all.put("${record.optInt("id")}", it) }
    }

    /** The record with its details, what its payments add up to, and a gift's state. */
    private fun recordDetail(record: JSONObject): JSONObject = JSONObject(record.toString()).also { detail ->
        recordDetails(record).let { extra -> extra.keySet().forEach { detail.put(it, extra.get(it)) } }
        detail.put("paid", detail.optJSONArray("payments")?.let { payments -> (0 until payments.length()).sumOf { payments.getJSONObject(it).optInt("value") } } ?: 0)
        detail.put("isActive", record.optString("status") == "Activo").put("canUse", record.optString("status") == "Activo").put("isDeleted", record.optString("status") == "Eliminado")
    }

    /** A received payment as a record's payment line. */
    private fun paymentLine(payment: JSONObject): JSONObject = JSONObject().put("type", mapOf("bancolombia" to 99, "qr" to 109, "datafono" to 8)[payment.optString("kind")])
        .put("date", payment.optString("date")).put("value", payment.optInt("amount"))

    // Sale, gift form and booking
    private fun pesos(amount: Double) = "$" + "%,.0f".format(java.util.Locale.ROOT, amount).replace(',', '.')

    private fun saleCustomer(user: JSONObject, request: JSONObject): JSONObject =
        customerOf(user, request) ?: throw Failure(409, "Registra el cliente antes de continuar.")

    /** One of the chat customer's records of a kind (pos, reservations, gifts). */
    private fun saleRecord(user: JSONObject, request: JSONObject, kind: String, id: Int): JSONObject =
        recordsOf(saleCustomer(user, request), kind).firstOrNull { it.optInt("id") == id } ?: throw Failure(404, "Registro no encontrado.")

    private fun nextRecordID() = objects("records").maxOf { it.optInt("id") } + 1

    /** Prices the request's lines from the catalog and takes off the attached received payments not yet applied. */
    private fun saleQuote(user: JSONObject, request: JSONObject): JSONObject {
        val customer = saleCustomer(user, request)
        val items = request.optJSONArray("lines").let { lines -> List(lines?.length() ?: 0) { lines!!.getJSONObject(it) } }.map { line ->
            val item = objects("catalog").firstOrNull { it.optInt("id") == line.optInt("id") } ?: throw Failure(404, "Articulo no encontrado.")
            JSONObject().put("id", item.optInt("id")).put("name", item.optString("name")).put("quantity", line.optInt("quantity"))
                .put("price", item.optDouble("price")).put("total", item.optDouble("price") * line.optInt("quantity"))
        }
        if (items.isEmpty()) throw Failure(422, "Agrega al menos un servicio o articulo.")
        val payments = request.optJSONArray("payments").let { list -> List(list?.length() ?: 0) { list!!.getJSONObject(it) } }.map { wanted ->
            objects("receivedPayments").firstOrNull { it.optString("kind") == wanted.optString("kind") && it.optInt("id") == wanted.optInt("id") && !it.has("appliedTo") }
                ?: throw Failure(409, "Ese pago ya no esta disponible.")
        }
        val total = items.sumOf { it.optDouble("total") }
        val paid = payments.sumOf { it.optDouble("amount") }
        val quote = JSONObject().put("quoteID", "Q-${state.getJSONArray("saleQuotes").length() + 1}").put("customerID", customer.optInt("id"))
            .put("items", JSONArray(items)).put("payments", JSONArray(payments)).put("total", total).put("paid", paid).put("balance", maxOf(0.0, total - paid))
        state.getJSONArray("saleQuotes").put(quote)
        return quote
    }

    private fun quoteOf(user: JSONObject, request: JSONObject): JSONObject = saleCustomer(user, request).let { customer ->
        objects("saleQuotes").firstOrNull { it.optString("quoteID") == request.optString("quoteID") && it.optInt("customerID") == customer.optInt("id") }
            ?: throw Failure(404, "Cotizacion no encontrada.")
    }

    /** The quote's POS, added to the customer's records; its payments are applied to it. */
    private fun saleCreate(user: JSONObject, request: JSONObject): JSONObject {
        val quote = quoteOf(user, request)
        if (quote.has("posID")) throw Failure(409, "Esta cotizacion ya tiene su POS.")
        val id = nextRecordID()
        val items = quote.getJSONArray("items").let { list -> List(list.length()) { list.getJSONObject(it) } }
        val summary = items.joinToString(", ") { it.optString("name") }
        state.getJSONArray("records").put(JSONObject().put("id", id).put("kind", "pos").put("customerID", quote.optInt("customerID")).put("externalId", "POS-$id")
            .put("status", if (quote.optDouble("balance") > 0) "Pendiente de pago" else "Pagado").put("summary", summary).put("startsAt", now()).put("title", "POS-$id")
            .put("subtitle", summary).put("date", now()).put("reference", "FV-$id").put("total", quote.optDouble("total")).put("paid", quote.optDouble("paid"))
            .put("documentURL", "https://www.nimbo.example/documentos/pos/$id.pdf"))
        state.getJSONObject("recordDetails").put("$id", JSONObject().put("payments", JSONArray(quote.getJSONArray("payments").let { list -> List(list.length()) { paymentLine(list.getJSONObject(it)) } }))
            .put("lines", JSONArray(items.map { JSONObject().put("quantity", it.optInt("quantity")).put("name", it.optString("name")).put("value", it.optDouble("total")).put("active", true) })))
        val applied = quote.getJSONArray("payments").let { list -> List(list.length()) { list.getJSONObject(it).optInt("id") } }
        objects("receivedPayments").filter { it.optInt("id") in applied }.forEach { it.put("appliedTo", id) }
        quote.put("posID", id)
        return JSONObject().put("posID", id).put("number", "POS-$id")
    }

    /** A gift of one of the customer's sales, added to its records. */
    private fun giftCreate(user: JSONObject, request: JSONObject): JSONObject {
        val pos = saleRecord(user, request, "pos", request.optInt("posID"))
        val id = nextRecordID()
        val name = "Bono para ${request.optString("recipient")}"
        state.getJSONArray("records").put(JSONObject().put("id", id).put("kind", "gifts").put("customerID", pos.optInt("customerID")).put("posID", pos.optInt("id"))
            .put("number", "BONO-$id").put("name", name).put("externalId", "BONO-$id").put("status", "Activo").put("summary", name).put("startsAt", now())
            .put("title", "BONO-$id").put("subtitle", name).put("date", now()).put("documentURL", "https://www.gifts.example/getb/BONO-$id.pdf")
            .put("from", request.optString("from")).put("recipient", request.optString("recipient")).put("dedication", request.optString("dedication")))
        return JSONObject().put("giftID", id).put("number", "BONO-$id")
    }

    /** The customer's purchased service of the request's posItemID. */
    private fun bookingService(user: JSONObject, request: JSONObject): JSONObject = saleCustomer(user, request).let { customer ->
        objects("bookingServices").firstOrNull { it.optInt("customerID") == customer.optInt("id") && it.optInt("posItemID") == request.optInt("posItemID") }
            ?: throw Failure(404, "Servicio no encontrado.")
    }

    private fun slotTaken(slot: String) = objects("records").any { it.optString("kind") == "reservations" && it.optString("startsAt") == slot && it.optString("status") != "Cancelada" }

    /** The customer's purchased services (of the request's posID or posItemID, when given) and their bookings. */
    private fun bookingOptions(user: JSONObject, request: JSONObject): JSONObject {
        val customer = saleCustomer(user, request)
        val services = objects("bookingServices").filter { service ->
            service.optInt("customerID") == customer.optInt("id") && listOf("posID", "posItemID").all { request.optInt(it) == 0 || request.optInt(it) == service.optInt(it) }
        }
        val bookings = recordsOf(customer, "reservations").mapNotNull { record ->
            services.firstOrNull { it.optInt("posID") == record.optInt("posID") }?.let { service ->
                val start = record.optString("startsAt")
                JSONObject().put("bookingID", record.optInt("id")).put("posItemID", service.optInt("posItemID")).put("posID", service.optInt("posID"))
                    .put("service", JSONObject().put("title", service.optString("title"))).put("start", start)
                    .put("end", LocalDateTime.parse(start.replace(' ', 'T')).plusMinutes(service.optLong("minutes")).toString().replace('T', ' '))
                    .put("status", mapOf("Entregada" to "paid", "Cancelada" to "cancelled")[record.optString("status")] ?: "scheduled")
            }
        }
        return JSONObject().put("services", JSONArray(services)).put("bookings", JSONArray(bookings))
    }

    /** A new reservation of the purchased service at the chosen slot, or the booking moved to it. */
    private fun bookingCreate(user: JSONObject, request: JSONObject): JSONObject {
        val service = bookingService(user, request)
        val slot = request.optString("slot")
        if (slotTaken(slot)) throw Failure(409, "Ese horario ya no esta disponible.")
        if (request.optInt("bookingID") > 0) {
            saleRecord(user, request, "reservations", request.optInt("bookingID")).put("startsAt", slot).put("date", slot).put("notes", request.optString("internalNotes"))
            return JSONObject().put("recordID", request.optInt("bookingID")).put("notice", "Reserva reagendada para $slot.")
        }
        val id = nextRecordID()
        state.getJSONArray("records").put(JSONObject().put("id", id).put("kind", "reservations").put("customerID", service.optInt("customerID")).put("posID", service.optInt("posID"))
            .put("externalId", "RES-$id").put("status", "Agendada").put("summary", service.optString("title")).put("startsAt", slot).put("title", "RES-$id")
            .put("subtitle", service.optString("title")).put("date", slot).put("canCancel", true).put("notes", request.optString("internalNotes"))
            .put("clientNotes", request.optString("clientNotes")).put("giftNumber", request.optString("giftNumber")))
        return JSONObject().put("recordID", id).put("notice", "Reserva creada para $slot.")
    }

    // Service change, invoice profile and invoice reissue
    private fun chatCustomer(user: JSONObject, request: JSONObject): JSONObject = customerOf(user, request) ?: throw Failure(404, "El chat no tiene un cliente registrado.")

    /** The record a service change works on: the chat customer's POS or reservation (recordID) or gift (giftNumber); accept and decline name a POS. */
    private fun serviceChangeRecord(user: JSONObject, request: JSONObject): JSONObject {
        val origin = request.optString("origin").ifBlank { "pos" }
        val kind = mapOf("pos" to "pos", "reservation" to "reservations", "gift" to "gifts")[origin] ?: throw Failure(400, "Origen invalido.")
        return recordsOf(chatCustomer(user, request), kind).firstOrNull {
            if (origin == "gift") it.optString("number") == request.optString("giftNumber") else it.optInt("id") == request.optInt("recordID")
        } ?: throw Failure(404, "Registro no encontrado.")
    }

    /** The record's services that a change can take from (id, name, quantity, unit gross, eligible or the reason why not). */
    private fun serviceLines(record: JSONObject): JSONArray =
        state.getJSONObject("serviceChangeItems").let { all -> all.optJSONArray("${record.optInt("id")}") ?: JSONArray().also { all.put("${record.optInt("id")}", it) } }

    private fun serviceChangeView(record: JSONObject, message: String = ""): JSONObject = JSONObject().put("items", serviceLines(record)).put("message", message)
        .put("change", recordDetails(record).optJSONObject("serviceChange") ?: JSONObject.NULL)

    /** Prepares the change, kept as the record's pending serviceChange: the units that leave, the catalog services that come in and the difference to charge. */
    private fun serviceChangePrepare(record: JSONObject, request: JSONObject): JSONObject {
        if (recordDetails(record).has("serviceChange")) throw Failure(409, "Ya hay un cambio preparado.")
        val source = serviceLines(record).let { lines -> List(lines.length()) { lines.getJSONObject(it) } }
            .firstOrNull { it.optString("id") == request.optString("sourceID") && it.optBoolean("eligible") } ?: throw Failure(422, "Elige el servicio que se va a cambiar.")
        val quantity = request.optInt("quantity")
        if (quantity !in 1..source.optInt("quantity")) throw Failure(422, "Cantidad invalida.")
        val incoming = (request.optJSONArray("items") ?: JSONArray()).let { items -> List(items.length()) { items.getJSONObject(it) } }.map { item ->
            val service = objects("catalog").firstOrNull { it.optInt("id") == item.optInt("id") } ?: throw Failure(404, "Servicio no encontrado.")
            if (item.optInt("quantity") < 1) throw Failure(422, "Cantidad invalida.")
            JSONObject().put("kind", "Entra").put("serviceID", service.optInt("id")).put("name", service.optString("name")).put("quantity", item.optInt("quantity"))
                .put("gross", service.optDouble("price") * item.optInt("quantity"))
        }
        if (incoming.isEmpty()) throw Failure(422, "Agrega los servicios que entran.")
        val outgoing = JSONObject().put("kind", "Sale").put("sourceID", source.optString("id")).put("name", source.optString("name")).put("quantity", quantity)
            .put("gross", source.optDouble("gross") * quantity)
        val difference = incoming.sumOf { it.optDouble("gross") } - outgoing.optDouble("gross")
        recordDetails(record).put("serviceChange", JSONObject().put("status", "Preparado").put("lines", JSONArray(listOf(outgoing) + incoming))
            .put("difference", difference).put("requestPayment", difference > 0).put("canApply", true).put("canCancel", true))
        return serviceChangeView(record, if (difference > 0) "Cambio preparado; se cobrara la diferencia." else "Cambio preparado.")
    }

    /** Applies the prepared change to the record's services and lines, then invoices it. */
    private fun serviceChangeApply(user: JSONObject, request: JSONObject): JSONObject {
        val record = serviceChangeRecord(user, request)
        val change = recordDetails(record).optJSONObject("serviceChange")?.takeIf { it.optBoolean("canApply") } ?: throw Failure(409, "No hay un cambio preparado.")
        val lines = serviceLines(record)
        change.getJSONArray("lines").let { changed -> List(changed.length()) { changed.getJSONObject(it) } }.forEach { line ->
            val id = if (line.optString("kind") == "Sale") line.optString("sourceID") else "${record.optInt("id")}-${line.optInt("serviceID")}"
            val index = (0 until lines.length()).firstOrNull { lines.getJSONObject(it).optString("id") == id }
            val left = (index?.let { lines.getJSONObject(it).optInt("quantity") } ?: 0) + if (line.optString("kind") == "Sale") -line.optInt("quantity") else line.optInt("quantity")
            when {
                index == null -> lines.put(JSONObject().put("id", id).put("name", line.optString("name")).put("quantity", left).put("gross", line.optDouble("gross") / left).put("eligible", true))
                left > 0 -> lines.getJSONObject(index).put("quantity", left)
                else -> lines.remove(index)
            }
            // The record's own lines follow: a service that comes in is added, one with no units left is no longer active.
            recordDetails(record).optJSONArray("lines")?.let { recordLines ->
                if (line.optString("kind") != "Sale") recordLines.put(JSONObject().put("quantity", line.optInt("quantity")).put("name", line.optString("name")).put("value", line.optDouble("gross")).put("active", true))
                else if (left <= 0) List(recordLines.length()) { recordLines.getJSONObject(it) }.firstOrNull { it.optString("name") == line.optString("name") && it.optBoolean("active") }?.put("active", false)
            }
        }
        change.put("status", "Aplicado, factura pendiente").put("canApply", false).put("canCancel", false).put("canRetryInvoice", true)
        return serviceChangeInvoice(user, request, false)
    }

    /** Invoices an applied change with the customer's billing data; without a document the invoice is refused and waits for a retry. */
    private fun serviceChangeInvoice(user: JSONObject, request: JSONObject, retry: Boolean): JSONObject {
        val record = serviceChangeRecord(user, request)
        recordDetails(record).optJSONObject("serviceChange")?.takeIf { it.optBoolean("canRetryInvoice") } ?: throw Failure(409, "No hay una factura pendiente.")
        if (invoiceProfile(chatCustomer(user, request)).optString("document").isBlank()) {
            if (retry) throw Failure(422, "La factura fue rechazada: falta el numero de documento del cliente.")
            return serviceChangeView(record, "Cambio aplicado; la factura fue rechazada: falta el numero de documento del cliente.")
        }
        recordDetails(record).remove("serviceChange")
        return serviceChangeView(record, "Cambio aplicado con la factura ${nextNumber("FV")}.")
    }

    /** The customer's billing data: the profile saved for it, else the main client's own. */
    private fun invoiceProfile(customer: JSONObject): JSONObject = state.getJSONObject("invoiceProfiles").optJSONObject("${customer.optInt("id")}")
        ?: JSONObject().put("personType", customer.optString("personType", "person")).put("firstNames", customer.optString("name").substringBeforeLast(" "))
            .put("lastNames", customer.optString("name").substringAfterLast(" ", "")).put("email", customer.optString("email")).put("document", customer.optString("documentNumber"))

    private fun invoiceProfileView(customer: JSONObject, message: String = ""): JSONObject = JSONObject().put("profile", invoiceProfile(customer))
        .put("custom", state.getJSONObject("invoiceProfiles").has("${customer.optInt("id")}")).put("message", message)

    /** Keeps a profile of the customer's own: a person's names or a company's name and digit, an e-mail and a document. */
    private fun invoiceProfileSave(customer: JSONObject, profile: JSONObject): JSONObject {
        val fields = listOf("email", "document") + if (profile.optString("personType") == "company") listOf("businessName", "verificationDigit") else listOf("firstNames", "lastNames")
        if (fields.any { profile.optString(it).isBlank() } || '@' !in profile.optString("email")) throw Failure(422, "Completa los datos de facturacion.")
        state.getJSONObject("invoiceProfiles").put("${customer.optInt("id")}", JSONObject().put("personType", profile.optString("personType", "person"))
            .also { saved -> fields.forEach { saved.put(it, profile.optString(it).trim()) } })
        return invoiceProfileView(customer, "Configuracion guardada.")
    }

    private fun invoicedRecord(customer: JSONObject, request: JSONObject): JSONObject =
        recordsOf(customer, "pos").firstOrNull { it.optInt("id") == request.optInt("recordID") && it.optString("reference").isNotBlank() } ?: throw Failure(404, "POS sin factura electronica.")

    /** The POS's invoice now (its last reissue, else its own) and its reissues, newest first. */
    private fun invoiceReissues(record: JSONObject, message: String = ""): JSONObject {
        val history = state.getJSONObject("invoiceReissues").optJSONArray("${record.optInt("id")}") ?: JSONArray()
        return JSONObject().put("invoice", history.optJSONObject(history.length() - 1)?.optString("invoice") ?: record.optString("reference"))
            .put("history", JSONArray(List(history.length()) { history.get(history.length() - 1 - it) })).put("message", message)
    }

    /** A credit note cancels the POS's invoice and a new one is issued with the customer's billing data. */
    private fun invoiceReissue(customer: JSONObject, request: JSONObject): JSONObject {
        val record = invoicedRecord(customer, request)
        if (request.optString("reason").isBlank()) throw Failure(422, "Escribe el motivo de la correccion.")
        if (invoiceProfile(customer).optString("document").isBlank()) throw Failure(422, "La factura fue rechazada: falta el numero de documento del cliente.")
        val entry = JSONObject().put("date", now()).put("reason", request.optString("reason").trim()).put("previous", invoiceReissues(record).optString("invoice"))
            .put("creditNote", nextNumber("NC")).put("invoice", nextNumber("FV"))
        state.getJSONObject("invoiceReissues").let { all -> (all.optJSONArray("${record.optInt("id")}") ?: JSONArray().also { all.put("${record.optInt("id")}", it) }).put(entry) }
        return invoiceReissues(record, "Factura reexpedida: ${entry.optString("invoice")}.")
    }

    private fun nextNumber(prefix: String): String = "$prefix-${state.optInt("invoiceSequence") + 1}".also { state.put("invoiceSequence", state.optInt("invoiceSequence") + 1) }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 0)
            println(server.endpoint)
        }
    }
}
