/*
 * Handles the device's Firebase Messaging token and shows the app's notifications. sync stores the
 * phone flag and asks for the token, and saveToken stores that token and registers it on a
 * background scope. The "push" preferences hold the token, the phone flag and a hash of the last
 * registration. updateDeliveryState and unregister clear that hash, so the token gets registered
 * again. show posts a notification on the single "messages" channel, and tapping it relaunches the
 * app with the notification's data as extras; ProviderTimerAlerts uses show for timer ends.
 */
package co.valleto.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Firebase Messaging token handling and the app's own notifications. Without Play services or a
 * Firebase configuration the token steps are skipped and logged; notifications still show.
 */
object PushNotifications {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope for later registrations, and
     * the IO dispatcher takes the network request.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private const val CHANNEL = "messages"

    /**
     * Every caller goes through the application context, so all of them share one private
     * preferences file.
     */
    private fun preferences(context: Context) = context.applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE)

    /** The default Firebase app, set up from the app's own keys when nothing set it up before. */
    private fun messaging(context: Context): FirebaseMessaging? = try {
        // initializeApp runs only when no Firebase app exists yet, so an app that was already set
        // up is left as it is.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setApiKey(context.getString(R.string.grp5_firebase_api_key))
                    .setApplicationId(context.getString(R.string.grp5_firebase_application_id))
                    .setProjectId(context.getString(R.string.grp5_firebase_project_id))
                    .setGcmSenderId(context.getString(R.string.grp5_firebase_sender_id))
                    .build()
            )
        }
        FirebaseMessaging.getInstance()
    } catch (error: Exception) {
        // Every exception from setup or from getInstance ends here, so callers only ever see null
        // and skip their token steps.
        Log.w("GRP5", "Firebase Messaging is not available", error)
        null
    }

    private fun createChannels(context: Context) {
        // Notification channels exist only from Android O on, so on older versions nothing is
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists does not add a second one, so calling this
        // from both sync and show is harmless.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Notificaciones", NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * Creates the channels, remembers whether the account has phone access and registers the
     * device's push token with the server. Called on every refresh: the token is sent again only
     * when it, the phone flag or the session changed, or the server reported delivery not ready.
     */
    fun sync(context: Context, phone: Boolean) {
        val app = context.applicationContext
        createChannels(app)
        // The flag is written before the token arrives, because saveToken reads it from
        // preferences and not from this call.
        preferences(app).edit().putBoolean("phone", phone).apply()
        val messaging = messaging(app) ?: return
        // The listener runs later, so sync returns before any registration has happened.
        messaging.token.addOnCompleteListener { task ->
            if (task.isSuccessful) task.result?.let { saveToken(app, it) }
            else Log.w("GRP5", "Push token not available", task.exception)
        }
    }

    /** Stores a new push token and registers it for the signed-in account, if any. */
    fun saveToken(context: Context, token: String) {
        val app = context.applicationContext
        // The token is stored even when no one is signed in, so unregister can still name it to
        // the server later.
        preferences(app).edit().putString("token", token).apply()
        scope.launch {
            val api = Api(SessionVault(app))
            // With no session, nothing is marked as registered, so the next saveToken tries again.
            val session = api.token ?: return@launch
            val phone = preferences(app).getBoolean("phone", false)
            // The key mixes token, phone flag and session. A change in any one of them, such as
            // the phone flag going from false to true, gives a new key and so a new push_register
            // call.
            val registration = "$token|$phone|$session".hashCode().toString()
            if (preferences(app).getString("registered", null) == registration) return@launch
            try {
                api.request("push_register", obj("token" to token, "platform" to "android", "phone" to phone))
                // The key is marked only after the request succeeds. On failure the stored key
                // stays as it was, and the next sync retries.
                preferences(app).edit().putString("registered", registration).apply()
            } catch (error: Exception) {
                Log.w("GRP5", "Push token registration failed", error)
            }
        }
    }

    /** When the server reports delivery not ready, the next sync registers the token again. */
    fun updateDeliveryState(context: Context, ready: Boolean) {
        // A ready report leaves the key alone, so nothing is sent again.
        if (!ready) preferences(context).edit().remove("registered").apply()
    }

    /**
     * Called before logout while the session is still valid: tells the server to forget this
     * device's token and deletes the token. Failures are logged so that logout goes on.
     */
    suspend fun unregister(context: Context, api: GRP5API) {
        val app = context.applicationContext
        val token = preferences(app).getString("token", null)
        // With no stored token the server call is skipped, but the Firebase token is still deleted
        // below.
        if (token != null) {
            try {
                api.request("push_unregister", obj("token" to token, "platform" to "android"))
            } catch (error: Exception) {
                Log.w("GRP5", "Push token unregistration failed", error)
            }
        }
        // Clearing the preferences waits until deletion completes, and the isActive check keeps a
        // cancelled coroutine from being resumed.
        messaging(app)?.let { messaging ->
            suspendCancellableCoroutine { continuation ->
                messaging.deleteToken().addOnCompleteListener { task ->
                    if (!task.isSuccessful) Log.w("GRP5", "Push token deletion failed", task.exception)
                    if (continuation.isActive) continuation.resume(Unit)
                }
            }
        }
        // Clearing both keys makes the next sign-in register its token from scratch.
        preferences(app).edit().remove("token").remove("registered").apply()
    }

    /**
     * Shows a push message. Tapping it opens the app with the message data as string extras, which
     * AppModel.route reads (notification_id, internal_notification_id, mail_notification_id,
     * provider_assignment_id, provider_calendar...).
     */
    fun show(context: Context, title: String, body: String, data: Map<String, String>) {
        val app = context.applicationContext
        createChannels(app)
        val manager = NotificationManagerCompat.from(app)
        // When the user has turned notifications off, nothing is built or posted.
        if (!manager.areNotificationsEnabled()) return
        // The id comes from the first notification id present in the data, or else from the title
        // and body. A repeated id replaces the earlier notification instead of adding another. A
        // timer alert carries only provider_assignment_id, so its id comes from its title and
        // body.
        val id = (data["notification_id"] ?: data["internal_notification_id"] ?: data["mail_notification_id"] ?: "$title\n$body").hashCode()
        val intent = (app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent().setPackage(app.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // Using the notification id as the request code keeps each notification's PendingIntent
        // separate. FLAG_UPDATE_CURRENT puts fresh extras on an id that is used again.
        val pending = PendingIntent.getActivity(app, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        manager.notify(id, notification)
    }
}
