// A stand-in for the native JNI SIP engine, not a real SIP stack: it opens no socket and touches
// no network. It keeps one registration and one call in memory, answers start and command, and
// reports SipEvents the way PhoneStore expects them, to the listener on its own thread.
//
// Events (SipEvent.type): 0 engine ready, 1 registration (status is the SIP code, 200 when
// accepted), 2 incoming call, 3 call progress (180 ringing), 4 call connected (200), 5 call ended.
// Commands: 0 unregister and drop any call, 1 register (argument: PhoneAccount.registration()),
// 2 call (argument: the target URI), 3 answer, 4 hang up (argument: call id, or empty for the
// current call), 5 DTMF digit, 6 mute ("1" or "0"), 7 hold ("1" or "0").
// With no network there is no SIP server: every outgoing call rings and is answered, and an incoming
// call (event 2) arrives only through invite, which the stand-in server's central calls in the
// same JVM when a pushed call is ready for the registered extension.
package co.valleto.app

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object SipEngine {
    /** Receives every event, on the engine's thread. */
    @Volatile var listener: ((SipEvent) -> Unit)? = null

    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "sip-engine").apply { isDaemon = true } }
    private var started = false
    private var account = ""
    private var callID = ""
    private var peer = ""
    private var incoming = false
    private var connected = false

    /** Returns 0 when the engine starts and 11 when it was already running; both then report ready. */
    @Synchronized
    fun start(certificatePath: String, deviceID: String): Int {
        if (certificatePath.isBlank()) return 2
        if (deviceID.isBlank()) return 3
        val result = if (started) 11 else 0
        started = true
        report(0L, SipEvent(0, "", "", 0)) { started }
        return result
    }

    /** Returns false when the engine refuses the command in its current state. */
    @Synchronized
    fun command(code: Int, argument: String): Boolean {
        if (!started) return false
        return when (code) {
            0 -> {
                account = ""; drop(); true
            }
            1 -> {
                // The registration line starts with the account's address, <sip:EXT@domain;...>.
                val extension = Regex("^<sip:([0-9]+)@").find(argument)?.groupValues?.get(1) ?: return false
                account = extension
                report(200L, SipEvent(1, "", "sip:$extension", 200)) { account == extension }
                true
            }
            2 -> {
                if (account.isEmpty() || callID.isNotEmpty() || !argument.startsWith("sip:")) return false
                val id = UUID.randomUUID().toString()
                callID = id; peer = argument; incoming = false; connected = false
                report(300L, SipEvent(3, id, argument, 180)) { callID == id }
                report(1_500L, SipEvent(4, id, argument, 200)) { (callID == id).also { if (it) connected = true } }
                true
            }
            3 -> {
                if (callID.isEmpty() || !incoming || connected || (argument.isNotEmpty() && argument != callID)) return false
                val id = callID
                connected = true
                report(100L, SipEvent(4, id, peer, 200)) { callID == id }
                true
            }
            4 -> {
                if (callID.isEmpty() || (argument.isNotEmpty() && argument != callID)) return false
                val id = callID
                val ended = SipEvent(5, id, peer, if (incoming && !connected) 486 else 200)
                drop()
                report(0L, ended) { true }
                true
            }
            5 -> connected && argument.matches(Regex("[0-9*#]"))
            6, 7 -> connected && (argument == "1" || argument == "0")
            else -> false
        }
    }

    /** The central rings the registered extension; false when it is not registered or busy. */
    @Synchronized
    fun invite(extension: String, callID: String, from: String): Boolean {
        if (!started || account.isEmpty() || account != extension || this.callID.isNotEmpty()) return false
        this.callID = callID; peer = from; incoming = true; connected = false
        report(100L, SipEvent(2, callID, from, 180)) { this.callID == callID }
        return true
    }

    private fun drop() {
        callID = ""; peer = ""; incoming = false; connected = false
    }

    /** Sends the event after the delay if the engine's state still calls for it then. */
    private fun report(delayMillis: Long, event: SipEvent, still: () -> Boolean) {
        worker.schedule(Runnable {
            val current = synchronized(this) { still() }
            if (current) listener?.invoke(event)
        }, delayMillis, TimeUnit.MILLISECONDS)
    }
}
