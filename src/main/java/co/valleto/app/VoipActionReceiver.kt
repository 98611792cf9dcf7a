package co.valleto.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Receives the notification's Decline action and rejects the call on the server.
class VoipActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "co.valleto.app.DECLINE_CALL") return
        // A missing extra becomes empty, which fails the id check, so nothing is sent.
        val callId = intent.getStringExtra("voip_call_id").orEmpty()
        // Dismiss first so nothing rings if the server round trip fails.
        IncomingCallNotifications.cancel(context, callId)

        // goAsync lets work outlive onReceive; the finally block finishes it on every path,
        // including early returns.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // Only forward well-formed call ids, never arbitrary intent input.
                if (!Regex("^[0-9a-fA-F-]{36}\$").matches(callId)) return@launch
                val api = Api(SessionVault(context))
                // No account on this device means there is nothing to reject with.
                if (api.token == null) return@launch
                // Failures are ignored; the notification is already dismissed.
                runCatching { api.request("voip_decline", obj("callID" to callId)) }
            } finally {
                pending.finish()
            }
        }
    }
}
