/*
 * Keeps the softphone's state and drives SipEngine from it. access(true) starts a five-second loop
 * that calls tick, and tick launches refreshSession only when validation is due or the phone needs
 * to reconnect. Engine reports come back through event into handle, which moves registration and
 * call state forward. A push announces a call through receiveVoipPush, which starts a wake. After
 * registration succeeds, markVoipReady runs, and the incoming-call event ends the wake and may
 * answer at once. dispose must be the last call, because later calls are ignored.
 */
package co.valleto.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * The softphone's state, read by PhoneScreen. Everything runs on the main thread: engine events and
 * network callbacks are moved there before they touch the state. The generation rises whenever
 * access ends, so replies started for an earlier session are dropped.
 */
class PhoneStore(private val application: Application, val api: Api) {
    /**
     * Holds the Spanish text shown on screen, such as Desconectado, Conectando, Reintentando,
     * Disponible, Timbrando and En llamada, set by the methods below.
     */
    var status by mutableStateOf("Desconectado")
    var registered by mutableStateOf(false)
    var registering by mutableStateOf(false)
    /**
     * True while a call exists. endCall clears it together with incoming, connected, muted, held
     * and speaker.
     */
    var call by mutableStateOf(false)
    var incoming by mutableStateOf(false)
    var connected by mutableStateOf(false)
    /**
     * Set by dial before the dial coroutine runs, so a second tap returns early. clear resets it.
     */
    var pending by mutableStateOf(false)
    /**
     * muted, held and speaker change only inside this class, and only after the engine or the
     * audio route accepted the change.
     */
    var muted by mutableStateOf(false)
        private set
    var held by mutableStateOf(false)
        private set
    var speaker by mutableStateOf(false)
        private set
    /**
     * True from receiveVoipPush until endWake. While it is set, dial, endCall and the registration
     * handler act differently.
     */
    var waking by mutableStateOf(false)
        private set
    /**
     * Kept through endCall while a wake runs, so a pushed caller's name stays visible until the
     * call arrives.
     */
    var peer by mutableStateOf("")
    /**
     * Appended to by digit and capped at 20 characters. dial trims it before use.
     */
    var number by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    /**
     * The id of the chosen line. dial checks the line with this id for external calls, and clear
     * sets it back to 0.
     */
    var branch by mutableIntStateOf(0)
    var account by mutableStateOf<PhoneAccount?>(null)

    /**
     * Mirrors the last value access accepted. Only a change of value gets past access.
     */
    internal var authorized = false
    /**
     * Kept up to date by the activity callbacks below. tick treats the background as a reason not
     * to reconnect unless a wake runs.
     */
    internal var foreground = true
    internal var generation = 0
    internal var closed = false
    /**
     * An elapsedRealtime time in ms before which tick does nothing, where 0 means no wait. If
     * retryLater runs at 50_000, this becomes 60_000, and a tick at 55_000 returns early.
     */
    internal var nextAttempt = 0L
    /**
     * 0 means the account was never checked in this session, and tick treats that as due right
     * away.
     */
    internal var validatedAt = 0L
    /** The engine reported that it started. */
    internal var ready = false
    /** SipEngine.start was called and the engine has not reported yet. */
    internal var booting = false
    /** The pushed call being prepared, normalized; null when no wake is running. */
    internal var wakeCallID: String? = null
        private set
    /** The CA bundle the engine checks the SIP server's TLS certificate against. */
    internal val certificate: File get() = File(application.filesDir, "sip-ca.pem")

    /**
     * Set by dial during a wake or by a push with answer. handle reads it when the incoming-call
     * event arrives.
     */
    private var answerWake = false
    /**
     * Empty for an outgoing call until that call's first engine event supplies the id.
     */
    private var callID = ""
    /**
     * Only one loop runs, because access cancels any earlier one before starting its own.
     */
    private var loop: Job? = null
    /**
     * While this job is active, tick returns without starting another refresh.
     */
    private var refreshing: Job? = null
    /**
     * A new push with a different id, or clear, cancels it.
     */
    private var wakeJob: Job? = null
    /**
     * Set once focus is granted and cleared by releaseAudio. While it is null, releaseAudio has
     * nothing to undo.
     */
    private var focus: AudioFocusRequest? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs
     * launches made on the main thread at once instead of queueing them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audio = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Given to SipEngine as its listener in init. dispose removes it only if no other listener has
     * replaced it since.
     */
    private val events = PhoneStoreEventRef(this)
    private val hangupRef = PhoneStoreHangupRef(this)

    private val network = object : ConnectivityManager.NetworkCallback() {
        // Network callbacks arrive off the main thread, so both of them hop onto scope before
        // touching any state.
        override fun onAvailable(network: Network) {
            scope.launch { PhoneStoreCallbackOnAvailable(this@PhoneStore).invoke() }
        }

        override fun onLost(network: Network) {
            scope.launch { PhoneStoreCallbackOnLost(this@PhoneStore).invoke() }
        }
    }

    // Counts started activities; the store is made while the first one starts, so it begins in
    // the foreground and the count never goes below zero.
    private val activities = object : Application.ActivityLifecycleCallbacks {
        private var started = 0
        override fun onActivityStarted(activity: Activity) {
            started += 1
            foreground = true
            // Coming to the foreground tries a refresh at once instead of waiting up to 5 s for
            // the loop.
            tick()
        }

        override fun onActivityStopped(activity: Activity) {
            started = maxOf(0, started - 1)
            foreground = started > 0
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    init {
        // Assigning the listener replaces whatever listener SipEngine held before.
        SipEngine.listener = events
        application.registerActivityLifecycleCallbacks(activities)
        connectivity.registerDefaultNetworkCallback(network)
    }

    /** Turns the phone on or off as the session's access allows; repeating the same value does nothing. */
    fun access(enabled: Boolean) {
        // After dispose, access is a no-op.
        if (closed || enabled == authorized) return
        if (!enabled) {
            clear()
            return
        }
        authorized = true
        // Zeroing nextAttempt and validatedAt makes the first tick due immediately.
        generation += 1
        error = null
        nextAttempt = 0L
        validatedAt = 0L
        status = "Conectando"
        loop?.cancel()
        loop = scope.launch {
            // The loop runs until clear cancels it or dispose cancels the scope. tick itself
            // decides whether anything happens.
            while (true) {
                tick()
                delay(5_000)
            }
        }
    }

    /** Ends the call, the registration and the account; used when the session ends. */
    fun clear() {
        // generation is raised first, so any work already in flight sees a newer session than the
        // one it captured.
        generation += 1
        authorized = false
        loop?.cancel()
        refreshing?.cancel()
        wakeJob?.cancel()
        SipEngine.command(0, "")
        endCall()
        waking = false
        wakeCallID = null
        answerWake = false
        account = null
        registered = false
        registering = false
        pending = false
        number = ""
        branch = 0
        error = null
        nextAttempt = 0L
        validatedAt = 0L
        status = "Desconectado"
    }

    fun dispose() {
        // A second dispose returns here. closed is set after clear, so clear runs fully once, and
        // scope.cancel comes last to stop any coroutine still pending.
        if (closed) return
        clear()
        closed = true
        connectivity.unregisterNetworkCallback(network)
        application.unregisterActivityLifecycleCallbacks(activities)
        if (SipEngine.listener === events) SipEngine.listener = null
        scope.cancel()
    }

    /**
     * Checks the account again when it is due (every 10 minutes) and reconnects when the phone
     * is not registered, unless a retry is waiting or the app is in the background without a wake.
     */
    internal fun tick() {
        // Nothing happens after dispose, without access, or while a refresh is still running.
        if (closed || !authorized || refreshing?.isActive == true) return
        val time = now()
        if (time < nextAttempt) return
        // With validatedAt at 100_000, a time of 650_000 is 550_000 ms later, so it is not due. At
        // 700_000 it is due, and a refresh runs even while the phone is registered.
        val due = time - validatedAt >= 600_000 || validatedAt == 0L
        // When the check is not due, a reconnect is skipped if the phone is registered, already
        // registering, in a call, or in the background without a wake.
        if (!due && (registered || registering || call || (!foreground && !waking))) return
        val epoch = generation
        refreshing = scope.launch { refreshSession(epoch) }
    }

    internal fun now(): Long = SystemClock.elapsedRealtime()

    internal fun online(): Boolean {
        // Returns false without an active network. Otherwise only the internet capability is
        // checked, not whether the network was validated.
        val active = connectivity.activeNetwork ?: return false
        return connectivity.getNetworkCapabilities(active)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    internal fun retryLater(message: String) {
        registering = false
        status = "Reintentando"
        error = message
        nextAttempt = now() + 10_000
    }

    /** Registers the account's extension; the engine answers with a registration event. */
    internal fun register() {
        // Without an account, registering is left as it was.
        val current = account ?: return
        registering = true
        // A false result fails at once. On success, the outcome arrives later as an engine event
        // of type 1.
        if (!SipEngine.command(1, current.registration())) {
            registering = false
            if (waking) stopWake("No se pudo registrar la extension.") else retryLater("No se pudo registrar la extension.")
        }
    }

    fun retry() {
        // Ignored during a call or without access. Otherwise the backoff and the validation time
        // are dropped so that tick refreshes now, unless a refresh is already running.
        if (call || !authorized) return
        error = null
        registered = false
        registering = false
        nextAttempt = 0L
        validatedAt = 0L
        tick()
    }

    fun dial() {
        // While a pushed call connects, the call button asks to answer it as soon as it rings.
        if (waking) {
            // handle reads this when the pushed call's incoming event arrives and answers it.
            answerWake = true
            return
        }
        val phone = number.trim()
        // Nothing happens with an empty number, during a call, while a dial is pending, or when
        // the phone is not registered.
        if (phone.isEmpty() || call || pending || !registered) return
        // Only extensions can be called from a line without external calls.
        if (!phone.matches(Regex("[0-9]{3}")) && account?.lines?.firstOrNull { it.id == branch }?.externalCallsReady != true) {
            // Reached for a number such as 3001234567 when the line whose id is branch is missing
            // or lacks externalCallsReady. A three-digit number like 101 never gets here.
            error = "Esta linea no tiene llamadas externas habilitadas."
            return
        }
        error = null
        // The current generation is passed to PhoneStoreDial with the trimmed number.
        pending = true
        val epoch = generation
        scope.launch { PhoneStoreDial(this@PhoneStore, epoch, phone).invoke() }
    }

    /** Adds a digit to the number, or sends it as a tone during a connected call. */
    fun digit(digit: String) {
        if (call) {
            // While a call rings and is not yet connected, digits are dropped rather than added to
            // number.
            if (connected) SipEngine.command(5, digit)
            return
        }
        // With 20 characters already present, a new digit is cut off by take(20).
        number = (number + digit).take(20)
    }

    fun answer() {
        // Only a ringing incoming call that is not yet connected can be answered.
        if (!call || !incoming || connected) return
        // Without microphone permission or audio focus, the call keeps ringing and error holds the
        // reason.
        if (!prepareAudio()) return
        status = "Conectando"
        // If the engine refuses, the call is ended locally.
        if (!SipEngine.command(3, callID)) {
            endCall()
            error = "No se pudo contestar la llamada."
        }
    }

    fun hangup() {
        if (!call) return
        // The engine's result is ignored, and the local state is reset either way.
        SipEngine.command(4, callID)
        endCall()
    }

    fun mute() {
        // Sends "1" to mute when not muted and "0" to unmute. The flag flips only if the command
        // succeeds.
        if (connected && SipEngine.command(6, if (muted) "0" else "1")) muted = !muted
    }

    fun hold() {
        if (connected && SipEngine.command(7, if (held) "0" else "1")) held = !held
    }

    fun speaker() {
        // Routing is refused while an incoming call is still ringing unanswered.
        if (!call || (incoming && !connected)) return
        val on = !speaker
        // Turning the speaker off passes an empty set, which sends audio back to the default
        // device.
        if (route(if (on) setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) else emptySet())) speaker = on
    }

    fun bluetooth() {
        if (!call || (incoming && !connected)) return
        // Either a classic SCO headset or a BLE headset is accepted. On success the speaker flag
        // goes off.
        if (route(setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET))) speaker = false
        else error = "No hay un auricular Bluetooth conectado."
    }

    /** Resets the call state and gives the audio back. */
    internal fun endCall() {
        call = false
        incoming = false
        connected = false
        muted = false
        held = false
        speaker = false
        callID = ""
        // While a wake runs, peer stays set so the pushed caller's name remains shown.
        if (!waking) peer = ""
        releaseAudio()
        status = if (registered) "Disponible" else "Desconectado"
    }

    /** Takes the audio for a call; false, with the reason in error, when it can't. */
    internal fun prepareAudio(): Boolean {
        if (ContextCompat.checkSelfPermission(application, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            error = "El microfono es necesario para hablar."
            return false
        }
        // Focus is requested only once while held, so a repeated prepareAudio only sets the mode
        // again.
        if (focus == null) {
            // Another app taking the audio for good ends the call.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener({ if (it == AudioManager.AUDIOFOCUS_LOSS) hangupRef() }, Handler(Looper.getMainLooper()))
                .build()
            if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                error = "Otra aplicacion esta usando el audio."
                return false
            }
            focus = request
        }
        // This mode is set only after permission and focus have both been secured.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        return true
    }

    private fun releaseAudio() {
        // With no focus held, the route and the audio mode are left untouched.
        val request = focus ?: return
        focus = null
        // The route is cleared before the mode goes back to normal and focus is abandoned.
        route(emptySet())
        audio.mode = AudioManager.MODE_NORMAL
        audio.abandonAudioFocusRequest(request)
    }

    /** Sends the call's audio to the first available device of these types, or to the default with none. */
    @Suppress("DEPRECATION")
    private fun route(types: Set<Int>): Boolean {
        // API 31 and later use the communication-device API. Older versions use the speakerphone
        // and SCO flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (types.isEmpty()) {
                audio.clearCommunicationDevice()
                return true
            }
            // Picks the first available device whose type is in the set, and returns false when
            // there is none.
            val device = audio.availableCommunicationDevices.firstOrNull { it.type in types } ?: return false
            return audio.setCommunicationDevice(device)
        }
        // On older versions, an output device of a requested type must exist, or nothing changes.
        if (types.isNotEmpty() && audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).none { it.type in types }) return false
        // Any route other than the built-in speaker turns speakerphone off.
        audio.isSpeakerphoneOn = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER in types
        if (AudioDeviceInfo.TYPE_BLUETOOTH_SCO in types) {
            audio.startBluetoothSco()
            audio.isBluetoothScoOn = true
        } else if (audio.isBluetoothScoOn) {
            audio.isBluetoothScoOn = false
            audio.stopBluetoothSco()
        }
        return true
    }

    /**
     * Prepares the phone for a call announced by push: checks it with the server, registers and
     * tells the server the phone is ready, so the call reaches it. With answer, it is answered as
     * soon as it rings.
     */
    fun receiveVoipPush(callID: String, handle: String, callerName: String, answer: Boolean) {
        // The notification is cancelled first, even when the push is then ignored.
        IncomingCallNotifications.cancel(application, callID)
        // " 1B4E28BA-2FA1-11D2-883F-0016D3CCA427 " becomes "1b4e28ba-2fa1-11d2-883f-0016d3cca427".
        // The check only requires 36 characters, each a hex digit or a dash.
        val normalizedID = callID.trim().lowercase()
        if (closed || call || !Regex("^[0-9a-f-]{36}$").matches(normalizedID)) return
        // A repeated push for the same call can only switch on answering. It never switches it off
        // or restarts the wake.
        if (normalizedID == wakeCallID) {
            if (answer) answerWake = true
            return
        }
        // A push for a different call replaces the running wake.
        wakeJob?.cancel()
        wakeCallID = normalizedID
        answerWake = answer
        waking = true
        error = null
        // A blank callerName falls back to the handle.
        peer = callerName.ifBlank { handle }
        status = "Conectando llamada entrante"
        val epoch = generation
        wakeJob = scope.launch { receiveVoipPushSession(epoch, normalizedID) }
    }

    /** Declines the pushed call on the server and drops the wake. */
    fun rejectWake() {
        // Without a wake, nothing happens. The wake ends locally before the server request, and a
        // failure of that request is swallowed.
        val id = wakeCallID ?: return
        endWake()
        scope.launch { runCatching { api.request("voip_decline", obj("callID" to id)) } }
    }

    internal fun stopWake(message: String) {
        endWake()
        error = message
    }

    /**
     * During a call, peer and status belong to the call and are left alone.
     */
    private fun endWake() {
        waking = false
        wakeCallID = null
        answerWake = false
        if (!call) {
            peer = ""
            status = if (registered) "Disponible" else "Desconectado"
        }
    }

    internal suspend fun fetchVoipPushResponse(normalizedID: String): JSONObject =
        PhoneStoreReceiveVoipPushResponse(this, normalizedID).invoke()

    /** Tells the server the phone is registered for the pushed call, so the server sends it here; a failure ends the wake. */
    internal fun markVoipReady() {
        // The id and generation are captured so a late failure only ends this same wake in the
        // same session.
        val id = wakeCallID ?: return
        val epoch = generation
        scope.launch {
            try {
                withTimeout(20_000) { PhoneStoreMarkVoipReadyResponse(this@PhoneStore, id).invoke() }
            } catch (error: CancellationException) {
                // Only the 20 s timeout becomes an error. Any other cancellation, such as dispose
                // cancelling the scope, is passed on.
                if (error !is TimeoutCancellationException) throw error
                if (epoch == generation && wakeCallID == id) stopWake("S4 no respondio a tiempo.")
            } catch (error: Exception) {
                // An ApiFailure shows its own message, and any other error shows the generic one.
                if (epoch == generation && wakeCallID == id) stopWake((error as? ApiFailure)?.message ?: "No se pudo preparar la llamada entrante.")
            }
        }
    }

    /** Receives an engine event on any thread and handles it on the main thread. */
    fun event(event: SipEvent) {
        // Called on the main thread, handle runs at once. From other threads it is queued to the
        // main thread.
        scope.launch { handle(event) }
    }

    private fun handle(event: SipEvent) {
        // Events are ignored after dispose.
        if (closed) return
        when (event.type) {
            // The engine started: register if the phone is wanted now.
            0 -> {
                ready = true
                booting = false
                // Registration starts only with an account and when the phone is idle, neither
                // registered, registering nor in a call.
                if (account == null || registered || registering || call) return
                if ((authorized && foreground) || waking) register()
            }
            // Registration result, with the SIP status code.
            1 -> {
                // Once access is off, late registration results are ignored unless a wake is
                // running.
                if (!authorized && !waking) return
                registering = false
                // A status of 200 counts as success. A 403 yields "La central rechazo el registro
                // (403)." and, without a wake, a retry after 10 s.
                if (event.status in 200..299) {
                    registered = true
                    nextAttempt = 0L
                    if (!call && !waking) status = "Disponible"
                    // Only a pending wake makes the server aware of the registration.
                    if (wakeCallID != null) markVoipReady()
                } else {
                    registered = false
                    val message = "La central rechazo el registro (${event.status})."
                    if (waking) stopWake(message) else retryLater(message)
                }
            }
            // Incoming call: only one at a time, and only from peers the account accepts.
            2 -> {
                // A second call, or a peer the account does not accept, is refused with the same
                // command hangup sends.
                if (call || account?.accepts(event.peer) != true) {
                    SipEngine.command(4, event.callID)
                    return
                }
                // Read before endWake clears answerWake.
                val answerNow = answerWake
                callID = event.callID
                call = true
                incoming = true
                connected = false
                // "sip:101@host" becomes "101". A non-blank name from the push is kept instead.
                if (!waking || peer.isBlank()) peer = event.peer.substringAfter(':').substringBefore('@')
                endWake()
                status = "Llamada entrante"
                // answer runs only after call and incoming are set, because it checks them.
                if (answerNow) answer()
            }
            // Progress, connected and ended belong to the current call; an outgoing call learns
            // its id from its first event.
            3, 4, 5 -> {
                if (!call) return
                // An outgoing call adopts the id of its first event.
                if (callID.isEmpty()) callID = event.callID
                // Events for any other call id are ignored.
                if (event.callID != callID) return
                when (event.type) {
                    3 -> status = "Timbrando"
                    4 -> {
                        connected = true
                        status = "En llamada"
                    }
                    else -> endCall()
                }
            }
        }
    }
}
