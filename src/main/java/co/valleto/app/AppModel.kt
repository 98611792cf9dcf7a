/*
 * Holds the app's whole screen state as a view model: session, navigation stack, chat lists,
 * unread counts, notification preferences and update policy, all in Compose state so the UI
 * recomposes when they change. User actions go through runTask, which runs one at a time under
 * busy and sends failures to report, while refresh and preference loading are suspend functions
 * called from those tasks or from startup. An epoch counter, bumped on every login and reset, is
 * read before each request and compared after it, so answers that arrive after the user changed
 * are dropped. Startup restores a saved session, and an intent that arrives while signed out is
 * held in pendingRoute and replayed after startup or either login.
 */
package co.valleto.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The api defaults to Api backed by SessionVault; with any other GRP5API, phone stays null because
 * PhoneStore is only built when api is an Api.
 */
class AppModel @JvmOverloads constructor(
    application: Application,
    val api: GRP5API = Api(SessionVault(application))
) : AndroidViewModel(application) {
    /**
     * Null means signed out; most background methods return early while it is null, and its access
     * child gates tabs and features.
     */
    var session by mutableStateOf<JSONObject?>(null)
        private set
    /**
     * True until init's startup coroutine finishes, whether it succeeded or failed.
     */
    var starting by mutableStateOf(true)
        private set
    /**
     * While true, runTask returns at once, so a second action is dropped rather than queued.
     */
    var busy by mutableStateOf(false)
        internal set
    /**
     * Cleared when a task starts and on push and back; completeRefresh clears it only when it
     * holds the connection-failure message.
     */
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var requiredUpdate by mutableStateOf<JSONObject?>(null)
        private set
    var availableUpdate by mutableStateOf<JSONObject?>(null)
        private set

    /**
     * Changed through selectTab, which checks Access.permittedTab, or through openChat.
     */
    var tab by mutableStateOf("home")
    /**
     * Navigation stack on top of the tab; back pops the last page before it closes the
     * conversation.
     */
    val pages = mutableStateListOf<Page>()
    var conversation by mutableStateOf<Conversation?>(null)

    var whatsapp by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var internal by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var contacts by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var whatsappCount by mutableIntStateOf(0)
        private set
    var internalCount by mutableIntStateOf(0)
        private set
    var mailCount by mutableIntStateOf(0)
        private set
    var providerCount by mutableIntStateOf(0)
        private set
    /**
     * Counter bumped by invalidateReservationEligibility and set back to 0 on reset.
     */
    var reservationRevision by mutableIntStateOf(0)
        private set

    /**
     * Branch IDs with notifications on, always positive because parsing drops zero and negative
     * IDs.
     */
    var notificationBranches by mutableStateOf(setOf<Int>())
        private set
    var preferencesLoaded by mutableStateOf(false)
        private set
    var savingPreferences by mutableStateOf(false)
        private set
    var pushDeliveryReady by mutableStateOf(false)
        private set
    var preferencesError by mutableStateOf<String?>(null)
        private set
    var pushNotice by mutableStateOf<String?>(null)
        private set

    /**
     * Read by refreshWhatsApp; if it changes while that request is in flight, the answer is
     * dropped.
     */
    var inboxFilter by mutableStateOf("active")
    /**
     * Read from the "ui" preferences key "theme", with "system" when nothing is saved.
     */
    var appearance by mutableStateOf(
        application.getSharedPreferences("ui", Context.MODE_PRIVATE)
            .getString("theme", "system") ?: "system"
    )
    /**
     * Updates the state at once; the preference write is queued with apply, not awaited.
     */
    fun setTheme(value: String) {
        appearance = value
        getApplication<Application>().getSharedPreferences("ui", Context.MODE_PRIVATE)
            .edit().putString("theme", value).apply()
    }
    /**
     * Plain maps, so changes here do not trigger recomposition; reset clears them.
     */
    val drafts = mutableMapOf<String, String>()
    val forms = mutableMapOf<String, JSONObject>()
    val contactRevisions = mutableStateMapOf<String, String>()
    val contactStates = mutableStateMapOf<String, JSONObject>()
    /**
     * replyRoutes holds the confirmed route per chat ID; pendingReplyRoutes holds a route whose
     * number or branch differs from it until acceptReplyRoute adopts it.
     */
    val replyRoutes = mutableStateMapOf<String, JSONObject>()
    val pendingReplyRoutes = mutableStateMapOf<String, JSONObject>()
    /**
     * Rebuilt from the session on each read; empty when signed out.
     */
    val branches: List<JSONObject> get() = session?.arr("branches") ?: emptyList()
    /**
     * An empty object when signed out, so every optBoolean on it gives false.
     */
    val access: JSONObject get() = session?.child("access") ?: JSONObject()
    val unifiedChat get() = session?.optBoolean("unifiedChat") == true

    /** Partes de `record_send` ya entregadas: un reintento no vuelve a enviarlas. */
    private val deliveredParts = mutableSetOf<String>()
    val phone = if (api is Api) PhoneStore(application, api) else null
    val biometric = BiometricLogin(application)

    /**
     * Bumped by login, biometric login and reset; async work compares its captured value against
     * it before writing state.
     */
    internal var epoch = 0
    /**
     * A copy of an intent received while signed out, replayed once a session exists.
     */
    private var pendingRoute: Intent? = null

    init {
        viewModelScope.launch {
            try {
                checkVersion()
                // A stored token lets the saved session be fetched; its version policy is applied
                // before session is set.
                if (api.token != null) {
                    val value = api.request("session")
                    applyVersion(value.child("versionPolicy"))
                    session = value
                }
            } catch (error: Exception) {
                report(error)
            } finally {
                starting = false
                phone?.access(session != null && access.optBoolean("phone") == true)
                if (session != null) {
                    PushNotifications.sync(
                        application,
                        access.optBoolean("phone") == true
                    )
                    loadNotificationPreferences()
                    LocationSharingManager.onSession(
                        application,
                        api,
                        session!!.child("user").optInt("id")
                    )
                    // Cleared before route runs, so the same intent is replayed only once.
                    pendingRoute?.let {
                        pendingRoute = null
                        route(it)
                    }
                }
            }
        }
    }

    /**
     * Does nothing while signed out, and drops the answer if a login or reset happened meanwhile.
     */
    suspend fun loadNotificationPreferences() {
        if (session == null) return
        val requestEpoch = epoch
        try {
            val value = api.request("preferences")
            if (requestEpoch != epoch) return
            // For branchIDs [3, 0, 7], optInt gives 3, 0, 7 and the filter keeps {3, 7}; a missing
            // array gives an empty set.
            notificationBranches = value.optJSONArray("branchIDs")
                ?.let { array ->
                    (0 until array.length()).map(array::optInt).filter { it > 0 }.toSet()
                }
                ?: emptySet()
            pushDeliveryReady = value.optBoolean("pushDeliveryReady")
            PushNotifications.updateDeliveryState(getApplication(), pushDeliveryReady)
            preferencesLoaded = true
            preferencesError = null
        } catch (error: Exception) {
            // An ApiFailure shows the server's message; any other failure shows the generic text.
            if (requestEpoch == epoch) {
                preferencesError = if (error is ApiFailure) error.message
                else "No se pudieron cargar los ajustes de notificaciones."
            }
        }
    }

    /**
     * Ignored until preferences are loaded, while a save runs, or for a branch not in the session.
     */
    fun setNotificationBranch(id: Int, enabled: Boolean) {
        if (!preferencesLoaded || savingPreferences) return
        if (branches.none { it.optInt("id") == id }) return
        val desired = notificationBranches.toMutableSet()
        // With {2, 5} on and branch 7 enabled, the full list [2, 5, 7] is sent, sorted.
        if (enabled) desired += id else desired -= id
        val requestEpoch = epoch
        savingPreferences = true
        viewModelScope.launch {
            try {
                val value = api.request(
                    "save_preferences",
                    obj("branchIDs" to desired.sorted())
                )
                if (requestEpoch == epoch) {
                    // The server's answer replaces the local set, so whatever it kept is what the
                    // switches show.
                    notificationBranches = value.optJSONArray("branchIDs")
                        ?.let { array ->
                            (0 until array.length()).map(array::optInt).filter { it > 0 }.toSet()
                        }
                        ?: emptySet()
                    pushDeliveryReady = value.optBoolean("pushDeliveryReady")
                    PushNotifications.updateDeliveryState(
                        getApplication(),
                        pushDeliveryReady
                    )
                    preferencesError = null
                }
            } catch (error: Exception) {
                if (requestEpoch == epoch) {
                    preferencesError = if (error is ApiFailure) error.message
                    else "No se pudieron guardar los ajustes."
                }
            } finally {
                // Only the same epoch clears the flag; reset clears it itself.
                if (requestEpoch == epoch) savingPreferences = false
            }
        }
    }

    /**
     * Syncs push registration, waits 500 ms, asks the server for push status, then reloads
     * preferences.
     */
    fun refreshPushStatus() = runTask {
        PushNotifications.sync(
            getApplication(),
            access.optBoolean("phone") == true
        )
        delay(500)
        val value = api.request(
            "push_status",
            obj("internalChat" to (access.optBoolean("internalChat") == true))
        )
        pushDeliveryReady = value.optBoolean("pushDeliveryReady")
        PushNotifications.updateDeliveryState(getApplication(), pushDeliveryReady)
        loadNotificationPreferences()
    }

    fun testPush() = runTask {
        api.request("push_test")
        pushNotice = "Prueba programada; debe llegar en unos segundos."
    }

    /**
     * Sets session before bumping epoch and syncing push, preferences, location and counts, then
     * replays any pending route.
     */
    fun login(username: String, password: String, onAuthenticated: ((Int) -> Unit)? = null) = runTask {
        val value = api.login(username, password)
        applyVersion(value.child("versionPolicy"))
        session = value
        // Called with the signed-in user's ID before any of the follow-up work.
        onAuthenticated?.invoke(session!!.child("user").optInt("id"))
        epoch += 1
        PushNotifications.sync(
            getApplication(),
            access.optBoolean("phone") == true
        )
        loadNotificationPreferences()
        LocationSharingManager.onSession(getApplication(), api, session!!.child("user").optInt("id"))
        refresh()
        pendingRoute?.let {
            pendingRoute = null
            // The sign-in's work is done: the route's own task must not be dropped as started while busy.
            busy = false
            route(it)
        }
    }

    /**
     * On 401 or 403, invalid is called and the error is rethrown, so runTask still reports it.
     */
    fun loginWithBiometric(
        credential: BiometricCredential,
        invalid: () -> Unit
    ) = runTask {
        try {
            val value = api.login(credential.username, credential.password)
            // A login that succeeds for a different user clears the stored token and is treated as
            // a failed biometric login: the 403 thrown here calls invalid below.
            if (value.child("user").optInt("id") != credential.userID) {
                api.clear()
                throw ApiFailure(403, "La cuenta guardada cambio.")
            }
            applyVersion(value.child("versionPolicy"))
            session = value
            epoch += 1
            PushNotifications.sync(
                getApplication(),
                access.optBoolean("phone") == true
            )
            loadNotificationPreferences()
            LocationSharingManager.onSession(getApplication(), api, session!!.child("user").optInt("id"))
            refresh()
            // Same hand-off as in login: busy is released so the route's own task can start.
            pendingRoute?.let { pendingRoute = null; busy = false; route(it) }
        } catch (error: Exception) {
            val status = (error as? ApiFailure)?.status
            if (status == 401 || status == 403) invalid()
            throw error
        }
    }

    /**
     * Needs a live session; the trimmed username is both checked and stored, and complete runs
     * only if verifyLogin does not throw.
     */
    fun verifyBiometricCredentials(
        username: String,
        password: String,
        complete: (BiometricCredential) -> Unit
    ) = runTask {
        val user = session?.child("user") ?: throw ApiFailure(401, "Inicia sesion.")
        val id = user.optInt("id")
        api.verifyLogin(username.trim(), password, id)
        complete(BiometricCredential(id, username.trim(), password))
    }

    /**
     * Push and location are torn down before the server logout request.
     */
    fun logout() = runTask {
        PushNotifications.unregister(getApplication(), api)
        LocationSharingManager.signOut(getApplication())
        // Push and location are already torn down, so the session ends here even if the server
        // can't be told.
        try { api.request("logout") } finally { reset() }
    }

    /**
     * Bumping epoch makes every in-flight request drop its answer; appearance, inboxFilter, error
     * and notice keep their values.
     */
    private fun reset() {
        requiredUpdate = null
        availableUpdate = null
        phone?.clear()
        refreshFailures = 0
        epoch += 1; api.clear(); session = null; conversation = null; pages.clear()
        whatsapp = emptyList(); internal = emptyList(); contacts = emptyList()
        whatsappCount = 0; internalCount = 0; mailCount = 0; providerCount = 0; reservationRevision = 0
        notificationBranches = emptySet(); preferencesLoaded = false; savingPreferences = false
        pushDeliveryReady = false; preferencesError = null; pushNotice = null
        drafts.clear(); forms.clear(); contactRevisions.clear(); contactStates.clear()
        replyRoutes.clear(); pendingReplyRoutes.clear(); deliveredParts.clear(); tab = "home"
        getApplication<Application>().let { MediaFiles.clear(it) }
    }

    /**
     * Cancellations are ignored; 401 resets the session and still shows a message, while 426
     * applies the update policy and shows none.
     */
    fun report(error: Throwable) {
        if (error is CancellationException) return
        Log.e("GRP5", "Application request failed", error)
        if (error is ApiFailure && error.status == 401) reset()
        if (error is ApiFailure && error.status == 426) {
            applyVersion(error.payload ?: JSONObject().put("updateRequired", true))
            return
        }
        this.error = error.appErrorMessage()
    }

    private var refreshFailures = 0
    /**
     * Session and version failures go to report; others are counted, and a message appears only on
     * the fourth failure in a row, since completeRefresh sets the count back to 0.
     */
    private fun reportRefresh(error: Throwable) {
        if (error is CancellationException) return
        if (error is ApiFailure && (error.status == 401 || error.status == 426)) {
            report(error); return
        }
        Log.e("GRP5", "Background refresh failed", error)
        refreshFailures += 1
        if (refreshFailures == 4) this.error = error.appErrorMessage()
    }

    /**
     * Removes only the connection-failure message, so other errors stay visible.
     */
    private fun completeRefresh() {
        refreshFailures = 0
        if (error == "No fue posible conectar. Verifica internet e intenta de nuevo.") error = null
    }

    /**
     * A failure is reported only if epoch is unchanged, so errors from work started before a login
     * or reset are not shown.
     */
    fun runTask(block: suspend () -> Unit) {
        if (busy) return
        busy = true; error = null
        val requestEpoch = epoch
        viewModelScope.launch {
            try {
                block()
            } catch (error: Exception) {
                if (requestEpoch == epoch) report(error)
            } finally {
                busy = false
            }
        }
    }

    /**
     * Guards refresh; the finally block clears it even when an epoch check returns early.
     */
    private var refreshing = false

    suspend fun refresh() {
        if (session == null || refreshing) return
        // Evita que varios refrescos corran a la vez.
        refreshing = true
        val requestEpoch = epoch
        try {
            // Access is fetched first, so each feature below is loaded only if it is allowed now.
            val value = api.request("app_access")
            if (requestEpoch != epoch) return
            val access = value.child("access")
            session = session?.merged(obj("access" to access))
            phone?.access(access.optBoolean("phone") == true)
            PushNotifications.sync(getApplication(), access.optBoolean("phone") == true)
            // A tab no longer allowed sends the user home and closes pages and the conversation.
            if (!Access.permittedTab(access, tab)) {
                tab = "home"; pages.clear(); conversation = null
            }

            if (access.optBoolean("whatsapp") != true) { whatsapp = emptyList(); whatsappCount = 0 }
            else {
                val counts = api.request("chat_counts")
                if (requestEpoch != epoch) return
                whatsappCount = counts.optInt("unreadCount")
                // The WhatsApp list is reloaded only while its list is on screen.
                if (tab == "whatsapp" && conversation == null) refreshWhatsApp()
            }
            if (access.optBoolean("internalChat") != true) {
                internal = emptyList(); contacts = emptyList(); internalCount = 0
            } else {
                val inbox = api.request("internal_inbox")
                if (requestEpoch != epoch) return
                internal = inbox.arr("threads").map { Conversation.internal(it) }
                contacts = inbox.arr("contacts")
                internalCount = internal.count { it.unread }
            }
            if (access.optBoolean("mail") != true) mailCount = 0
            else {
                val unread = api.request("mail_counts").optInt("unread")
                if (requestEpoch != epoch) return
                mailCount = unread
            }
            if (access.child("provider").optBoolean("enabled") != true) providerCount = 0
            else {
                val status = api.request("provider_status")
                if (requestEpoch != epoch) return
                val services = status.arr("assignments")
                // The state comes from lifecycleState, falling back to state; ["active",
                // "finished", state "completed"] counts 1.
                providerCount = services.count { assignment ->
                    assignment.str("lifecycleState", assignment.str("state")) !in setOf("finished", "completed")
                }
                ProviderTimerAlerts.sync(
                    getApplication(),
                    status.child("profile").optInt("employeeID"),
                    services
                )
            }
            // Success clears the failure count only if no login or reset happened meanwhile.
            if (requestEpoch == epoch) completeRefresh()
        } catch (error: Exception) {
            if (requestEpoch == epoch) reportRefresh(error)
        } finally { refreshing = false }
    }

    /**
     * Errors are not caught here, so the caller decides how to report them.
     */
    suspend fun refreshWhatsApp() {
        val filter = inboxFilter
        val requestEpoch = epoch
        val value = api.request("inbox", obj("filter" to filter))
        if (requestEpoch != epoch || filter != inboxFilter) return
        whatsapp = value.arr("conversations").map { Conversation.whatsapp(it) }
    }

    /**
     * An unpermitted tab is ignored; a permitted one clears pages and the conversation.
     */
    fun selectTab(value: String) { if (Access.permittedTab(access, value)) { tab = value; pages.clear()
        conversation = null } }
    /**
     * Picks the tab from the conversation type without checking permittedTab.
     */
    fun openChat(value: Conversation) { pages.clear(); conversation = value
        tab = if (value.internal) "internal" else "whatsapp" }
    fun push(page: Page) { error = null; pages += page }
    /**
     * Pops the top page if any, otherwise closes the conversation.
     */
    fun back() { error = null; if (pages.isNotEmpty()) pages.removeAt(pages.lastIndex) else conversation = null }

    /**
     * Keeps the conversation open, clears the pages above it and shows message as a notice.
     */
    fun returnToChat(message: String? = null) { pages.clear(); notice = message }
    fun invalidateReservationEligibility() { reservationRevision += 1 }

        /**
         * If the confirmed route has number A on branch 2 and next has number B, next waits in
         * pending; same number and branch replaces it and drops any pending route. A missing
         * branchID counts as the chat's branch.
         */
        fun updateReplyRoute(chat: Conversation, next: JSONObject) {
            val current = replyRoutes[chat.id]
            if (
                current != null &&
                (current.str("number") != next.str("number") ||
                    current.optInt("branchID", chat.branch) != next.optInt("branchID", chat.branch))
            ) {
                pendingReplyRoutes[chat.id] = next
            } else {
                replyRoutes[chat.id] = next
                pendingReplyRoutes.remove(chat.id)
            }
        }
        /**
         * Does nothing when no route is pending.
         */
        fun acceptReplyRoute(chat: Conversation) {
            pendingReplyRoutes.remove(chat.id)?.let { replyRoutes[chat.id] = it }
        }
        /**
         * Uses the confirmed route's channel, then the chat's channel, then instagram or whatsapp;
         * empty with no open chat.
         */
        fun currentChannel(): String = conversation?.let {
            replyRoutes[it.id]?.str("channel").orEmpty().ifBlank {
                it.channel.ifBlank {
                    if (it.instagram) "instagram"
                    else "whatsapp"
                }
            }
        }.orEmpty()

        /**
         * Starts from the chat's fields, adds the confirmed route's number when not blank, then
         * merges extra.
         */
        fun businessFields(extra: JSONObject = JSONObject()) =
            (conversation?.fields() ?: JSONObject()).also { fields ->
                conversation?.let { chat -> replyRoutes[chat.id]?.str("number")?.takeIf(String::isNotBlank)?.let { fields.put("number", it) } }
            }.merged(extra)
        suspend fun business(action: String, fields: JSONObject = JSONObject()) =
            api.request(action, businessFields(fields))
        suspend fun mutateBusiness(action: String, fields: JSONObject = JSONObject()) =
            api.mutate(action, businessFields(fields))
        /**
         * Checks in order: an open chat, a loaded route in unified chat, no pending route, and a
         * route that allows sending.
         */
        private fun outboundBusinessFields(extra: JSONObject): JSONObject {
            val chat = conversation ?: throw ApiFailure(
                409,
                "Abre una conversacion para continuar."
            )
            val route = replyRoutes[chat.id]
            if (unifiedChat && route == null) {
                throw ApiFailure(
                    409,
                    "Espera a que termine de cargar el canal de respuesta."
                )
            }
            pendingReplyRoutes[chat.id]?.let {
                throw ApiFailure(
                    409,
                    "Antes de enviar, toca Usar ${channelLabel(it.str("channel"))} en el aviso superior."
                )
            }
            // A route without canSend counts as allowed.
            if (route != null && route.optBoolean("canSend", true) == false) {
                throw ApiFailure(
                    409,
                    route.str("reason").orEmpty().ifBlank {
                        "Este canal no permite responder en este momento."
                    }
                )
            }
            return businessFields(extra)
        }
        suspend fun outboundBusiness(
            action: String,
            fields: JSONObject = JSONObject()
        ) = api.request(action, outboundBusinessFields(fields))
        suspend fun mutateOutboundBusiness(
            action: String,
            fields: JSONObject = JSONObject()
        ) = api.mutate(action, outboundBusinessFields(fields))
    /**
     * Unknown branches get the fixed fallback colour.
     */
    fun branchColor(branch: Int) = branches
        .firstOrNull { it.optInt("id") == branch }?.str("color") ?: "#927B16"
    /** The chat as the server has it now; a reply route sent along is kept for the send checks. */
    suspend fun fetchInfo(chat: Conversation): ChatInfo =
        if (chat.internal) Conversation.internal(api.request("internal_thread", chat.fields()).child("thread"))
        else api.request("chat_info", chat.fields()).let { value ->
            value.optJSONObject("replyRoute")?.let { updateReplyRoute(chat, it) }
            // Only the WhatsApp path reads a reply route; internal threads leave replyRoutes
            // untouched.
            Conversation.whatsapp(value.child("conversation"))
        }
    suspend fun acknowledge(identity: String) = api.mutate("internal_ack", obj("identity" to identity))

    suspend fun checkVersion() = applyVersion(api.request("app_version"))

    /**
     * A policy whose latestBuild is BuildConfig.VERSION_CODE or less clears both update states. A required update
     * always suppresses the available one.
     */
    private fun applyVersion(policy: JSONObject) {
        // With VERSION_CODE 40 and latestBuild 42, updateRequired sets requiredUpdate and leaves
        // availableUpdate null.
        val newerBuild = policy.optInt("latestBuild") > BuildConfig.VERSION_CODE
        requiredUpdate = policy.takeIf { newerBuild && it.optBoolean("updateRequired") }
        availableUpdate = policy.takeIf { newerBuild && it.optBoolean("updateAvailable") && !it.optBoolean("updateRequired") }
    }

    /**
     * When signed in, each intent leads to one destination, checked in order: phone, provider
     * assignment, calendar, mail, internal chat, then WhatsApp notification.
     */
    fun route(intent: Intent?) {
        intent ?: return
        if (session == null) {
            // Sin sesión, la ruta se aplica después de iniciar sesión.
            pendingRoute = Intent(intent)
            return
        }
        // String extras are read before int extras, and only positive int extras count.
        val assignment = intent.getStringExtra("provider_assignment_id")?.toIntOrNull()
            ?: intent.getStringExtra("provider_invitation_id")?.toIntOrNull()
            ?: intent.getIntExtra("provider_assignment_id", 0).takeIf { it > 0 }
            ?: intent.getIntExtra("provider_invitation_id", 0).takeIf { it > 0 }
        if (intent.getBooleanExtra("phone", false)) {
            selectTab("phone")
            val voipCallID = intent.getStringExtra("voip_call_id").orEmpty()
            if (voipCallID.isNotBlank()) {
                phone?.receiveVoipPush(
                    voipCallID,
                    intent.getStringExtra("voip_handle").orEmpty(),
                    intent.getStringExtra("voip_caller_name").orEmpty(),
                    intent.getBooleanExtra("voip_answer", false)
                )
            }
            return
        }
        if (assignment != null) {
            selectTab("home"); push(Page("provider_services", "Servicios activos", obj("assignmentID" to assignment))); return
        }
        // Accepts "1" or "true" as a string extra, or a boolean extra.
        if (setOf("1", "true").contains(intent.getStringExtra("provider_calendar")) || intent.getBooleanExtra("provider_calendar", false)) {
            selectTab("home"); push(Page("provider_calendar", "Calendario")); return
        }
        // Opening goes through runTask, so it is dropped while another task is busy.
        intent.getStringExtra("mail_notification_id")?.takeIf(String::isNotBlank)?.let { notification ->
            runTask {
                val value = api.request("mail_push_open", obj("notificationID" to notification))
                selectTab("menu"); push(Page("mail", "Correo", value))
            }; return
        }
        intent.getStringExtra("internal_notification_id")?.takeIf(String::isNotBlank)?.let { notification ->
            runTask {
                val value = api.request("internal_push_open", obj("notificationID" to notification))
                openChat(Conversation(
                    "internal:${value.optInt("threadID")}", "Chat interno",
                    thread = value.optInt("threadID")
                ))
            }; return
        }
        intent.getStringExtra("notification_id")?.takeIf(String::isNotBlank)?.let { notification ->
            runTask {
                val value = api.request("push_open", obj("notificationID" to notification))
                val number = value.str("number").orEmpty()
                // The chat ID is "branchID:number"; an unknown branch gets an empty name.
                openChat(Conversation("${value.optInt("branchID")}:$number", number,
                    value.optInt("branchID"), number,
                    branches.firstOrNull { it.optInt("id") == value.optInt("branchID") }?.str("name").orEmpty()))
            }
        }
    }

    /**
     * Disposes the phone store before the view model is torn down.
     */
    override fun onCleared() { phone?.dispose(); super.onCleared() }

        /**
         * Envía cada parte del registro al chat. Las partes ya entregadas se
         * omiten en un reintento, así que no se duplican mensajes.
         */
        suspend fun sendRecord(kind: String, id: Int, parts: List<String>) {
            // The key is the JSON text of the chat's business fields, so markers are kept
            // separately for each chat and route.
            val key = businessFields()
            fun marker(part: String) = "$key:$kind:$id:$part"
            parts.forEach { part ->
                val delivered = marker(part)
                // With parts [a, b, c] and b failing, a stays marked and a retry sends only b and
                // c.
                if (delivered !in deliveredParts) {
                    api.mutate("record_send", outboundBusinessFields(obj("kind" to kind, "recordID" to id,
                        "part" to part)))
                    deliveredParts += delivered
                }
            }
            // Markers are removed once every part is sent, so sending the same record later sends
            // it again.
            deliveredParts.removeAll(parts.map(::marker).toSet())
            returnToChat("Documento enviado al chat.")
        }
}
