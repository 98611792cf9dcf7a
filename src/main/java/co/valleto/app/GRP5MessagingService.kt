/*
 * Handles Firebase push events, storing refreshed tokens and routing each message either to the
 * incoming-call notification or to an ordinary notification.
 */
package co.valleto.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class GRP5MessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = PushNotifications.saveToken(applicationContext, token)

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data.toMutableMap()
        // Any non-blank voip_call_id takes the call path with data untouched.
        if (!data["voip_call_id"].isNullOrBlank()) {
            IncomingCallNotifications.show(applicationContext, data)
            return
        }
        // The notification block wins; otherwise title and body are removed from data before it is
        // passed on, then fixed defaults apply.
        val title = message.notification?.title ?: data.remove("title") ?: "GRP5"
        val body = message.notification?.body ?: data.remove("body") ?: "Tienes una novedad."
        PushNotifications.show(applicationContext, title, body, data)
    }
}
