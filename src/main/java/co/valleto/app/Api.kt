/*
 * Sends app requests as JSON POSTs to a single endpoint and returns either parsed JSON or raw
 * bytes with their content type. Public calls funnel into transfer, which adds device and build
 * fields, the session header and an upload label, caps the response size and maps HTTP errors to
 * ApiFailure. The session token is shared state: login stores it, clear wipes it, and transfer
 * drops any response whose starting token no longer matches. Mutations carry a requestID that
 * stays the same across retries of identical calls until one succeeds.
 */
package co.valleto.app

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONObject

class Api(private val vault: SessionVault) : GRP5API {
    companion object {
        const val ENDPOINT = "https://www.nimbo.example/app/chat/native_api.php"
        /** The endpoint in use: ENDPOINT unless the system property valleto.endpoint names another (runs and tests). */
        val endpoint: String get() = System.getProperty("valleto.endpoint") ?: ENDPOINT
    }

    val deviceID: String get() = vault.deviceID
    /**
     * Starts from the vault's saved token and is replaced only by login or clear; volatile so the
     * check after a read, made on an IO thread, sees a change made on another thread.
     */
    @Volatile override var token: String? = vault.token()
        private set
    /**
     * Redirects are never followed. Slow actions get a derived client with longer timeouts.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(true)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(65, TimeUnit.SECONDS).callTimeout(75, TimeUnit.SECONDS).build()
    // Keeps the same requestID for a repeated mutation until it succeeds, so retries are idempotent.
    private val mutationIDs = mutableMapOf<String, String>()

    /**
     * A success body that is not valid JSON becomes a 502, and any non-blank reviewScope is
     * rejected with 403 even when the HTTP status was a success.
     */
    override suspend fun request(action: String, fields: JSONObject): JSONObject {
        val (bytes, _) = transfer(action, fields, false)
        val json = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (_: Exception) { throw ApiFailure(502, "S4 no devolvio una respuesta valida.") }
        if (json.str("reviewScope").isNotBlank()) throw ApiFailure(403, "Esta cuenta de revision es exclusiva de iOS. Usa tu usuario autorizado de Nimbo.")
        return json
    }

    /**
     * Returns the body bytes with a "type/subtype" string, or an empty string when no content type
     * is declared.
     */
    override suspend fun media(action: String, fields: JSONObject): Pair<ByteArray, String> = transfer(action, fields, true)

    private suspend fun transfer(action: String, fields: JSONObject, binary: Boolean): Pair<ByteArray, String> = withContext(Dispatchers.IO) {
        // Read once, so the session header and the later stale-session check use the same value.
        val requestToken = token
        val body = fields.merged(obj(
            "action" to action, "deviceID" to vault.deviceID, "appPlatform" to "android",
            "appBuild" to BuildConfig.VERSION_CODE, "appVersion" to BuildConfig.VERSION_NAME, "unified" to 1,
        ))
        val request = Request.Builder().url(endpoint)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Accept", if (binary) "*/*" else "application/json")
            .header("User-Agent", "Nimbo-Android/${BuildConfig.VERSION_NAME}")
        // Every action except login needs a token; without one this throws 401 before any network
        // call.
        if (action != "login") request.header("X-GRP5-Session", requestToken ?: throw ApiFailure(401, "Inicia sesion para continuar."))
        // Only the listed actions send an upload label; all others send none.
        when (action) {
            "message_upload" -> request.header("X-GRP5-Upload", "whatsapp")
            "mail_send", "mail_signature_save" -> request.header("X-GRP5-Upload", "mail")
            "account_photo_save" -> request.header("X-GRP5-Upload", "profile")
            "internal_upload" -> request.header("X-GRP5-Upload", "internal")
            "facilities_save", "facilities_upload" -> request.header("X-GRP5-Upload", "facilities")
            "provider_signature_save", "provider_activate" -> request.header("X-GRP5-Upload", "provider")
            "app_payment_create" -> request.header("X-GRP5-Upload", "payment")
            "bold_transfer_create" -> request.header("X-GRP5-Upload", "bold")
        }
        val slowMutations = setOf("bold_transfer_create", "bold_transfer_approve", "pos_refund", "pos_delete", "received_payment_add", "invoice_reissue_execute", "mail_send")
        // These actions, plus any starting with service_change_, allow 180 seconds to read and 190
        // for the whole call.
        val callClient = if (slowMutations.contains(action) || action.startsWith("service_change_")) client.newBuilder()
            .readTimeout(180, TimeUnit.SECONDS).callTimeout(190, TimeUnit.SECONDS).build() else client
        // Captured so the blocking read loop can still observe coroutine cancellation.
        val context = coroutineContext
        executeHttp(callClient, request.build()) { response ->
            val type = response.body?.contentType()?.let { "${it.type}/${it.subtype}" } ?: ""
            // That is 26,214,400 bytes for media and 37,748,736 for JSON.
            val maxBytes = if (binary) 25L * 1024L * 1024L else 36L * 1024L * 1024L
            // OkHttp reports -1 for an unknown length, which passes this check, so the loop's cap
            // is the real limit.
            val declared = response.body?.contentLength() ?: throw ApiFailure(502, "Respuesta vacia de S4.")
            if (declared > maxBytes) throw ApiFailure(413, "El archivo supera el limite de descarga.")
            val source = response.body?.source() ?: throw ApiFailure(502, "Respuesta vacia de S4.")
            val buffer = Buffer()
            while (!source.exhausted()) {
                context.ensureActive()
                source.read(buffer, 8192L)
                // Checked after each read of up to 8192 bytes, so the buffer can pass the cap by
                // at most one chunk before this throws.
                if (buffer.size > maxBytes) throw ApiFailure(413, "Respuesta demasiado grande.")
            }
            context.ensureActive()
            // Drop the response if the session was replaced or cleared while the call was running.
            if (action != "login" && requestToken != this@Api.token) throw CancellationException("Session changed")
            val bytes = buffer.readByteArray()
            // Runs after the session check, so a replaced session cancels even error responses;
            // JSON error bodies supply the message and payload.
            if (!response.isSuccessful) {
                val payload = if (type == "application/json") runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() else null
                throw ApiFailure(response.code, payload?.str("error").orEmpty().ifBlank { "No fue posible completar la solicitud (${response.code})." }, payload)
            }
            // Only type and subtype are compared, so a charset parameter does not matter.
            if (!binary && type != "application/json") throw ApiFailure(502, "Respuesta inesperada del servidor.")
            bytes to type
        }
    }
    override suspend fun login(username: String, password: String): JSONObject {
        val json = request("login", obj("username" to username.trim(), "password" to password))
        val newToken = json.str("token")
        // The token must be exactly 64 lowercase hex characters; it is saved to the vault before
        // the in-memory field is set.
        if (!Regex("^[a-f0-9]{64}$").matches(newToken)) throw ApiFailure(502, "Sesion invalida.")
        vault.save(newToken); token = newToken; return json
    }
    /**
     * Confirms that the credentials belong to expectedUserID without touching the current session;
     * the new token is revoked whether or not the check passes.
     */
    override suspend fun verifyLogin(username: String, password: String, expectedUserID: Int): JSONObject {
        val json = request("login", obj("username" to username.trim(), "password" to password))
        val candidate = json.str("token")
        try {
            if (!Regex("^[a-f0-9]{64}$").matches(candidate) || json.child("user").optInt("id") != expectedUserID) {
                throw ApiFailure(403, "Las credenciales no corresponden a esta cuenta.")
            }
        } catch (error: Throwable) {
            // revokeCandidate never throws, so the original error is the one that propagates.
            if (Regex("^[a-f0-9]{64}$").matches(candidate)) revokeCandidate(candidate)
            throw error
        }
        // The verification session is not kept; revoke it right away.
        if (Regex("^[a-f0-9]{64}$").matches(candidate)) revokeCandidate(candidate)
        return json
    }
    /**
     * Skips transfer, so it uses the candidate as the session header, never checks the response,
     * and wraps any failure in the returned Result, which the callers ignore.
     */
    private suspend fun revokeCandidate(candidate: String): Result<Unit> = withContext(Dispatchers.IO) {
        val payload = obj(
            "action" to "logout", "deviceID" to vault.deviceID, "appPlatform" to "android",
            "appBuild" to BuildConfig.VERSION_CODE, "appVersion" to BuildConfig.VERSION_NAME, "unified" to 1
        )
        runCatching {
            client.newCall(
                Request.Builder().url(endpoint)
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .header("X-GRP5-Session", candidate).build()
            ).execute().close()
        }
    }
    override suspend fun mutate(action: String, fields: JSONObject): JSONObject {
        // Identical action and fields give the same key. A failed request throws before removal,
        // so a retry reuses the same requestID.
        val key = action + fields.canonical()
        val requestID = synchronized(mutationIDs) { mutationIDs.getOrPut(key) { UUID.randomUUID().toString() } }
        val result = request(action, fields.merged(obj("requestID" to requestID)))
        synchronized(mutationIDs) { mutationIDs.remove(key) }
        return result
    }

    override fun clear() {
        // Nulled first, so transfers still running see a token mismatch and are cancelled.
        token = null
        vault.clear()
        synchronized(mutationIDs) { mutationIDs.clear() }
    }
}
