package co.valleto.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

/**
 * Alerts for the provider's running service timers. A service runs from its startedAt for its
 * durationMinutes until it is finished or completed. While it runs, an ongoing notification counts
 * down to its end; at the end an alarm (or the first sync after it) shows a "Tiempo cumplido"
 * alert once. Every sync drops the notifications and alarms of services that no longer run for
 * the employee. Tapping a notification opens the service (provider_assignment_id).
 */
object ProviderTimerAlerts {
    private const val CHANNEL = "provider_timer"
    private const val RUNNING = "provider_timer"
    private const val ENDED = "provider_timer_end"
    private val zone = ZoneId.of("America/Bogota")
    // Alarms set in this process, by assignment id, with the end they were set for.
    private val alarms = mutableMapOf<Int, Pair<Long, AlarmManager.OnAlarmListener>>()

    private fun preferences(context: Context) = context.getSharedPreferences("provider_timers", Context.MODE_PRIVATE)

    /**
     * The end in epoch milliseconds of a running service, or null when it is not running: finished
     * or completed (lifecycleState, falling back to state), never started, or without a duration.
     * startedAt is a local date-time of the app's zone, such as "2026-12-15 09:10:00".
     */
    private fun end(service: JSONObject): Long? {
        if (service.str("lifecycleState", service.str("state")) in setOf("finished", "completed")) return null
        val minutes = service.optInt("durationMinutes")
        val started = service.str("startedAt").trim().replace(' ', 'T')
        if (minutes <= 0 || started.isBlank()) return null
        val start = runCatching { LocalDateTime.parse(started.take(19)) }.getOrNull() ?: return null
        return start.plusMinutes(minutes.toLong()).atZone(zone).toInstant().toEpochMilli()
    }

    @Synchronized
    fun sync(context: Context, employeeID: Int, services: List<JSONObject>) {
        val app = context.applicationContext
        val manager = NotificationManagerCompat.from(app)
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        // Only the employee's own services count; without an employee nothing runs.
        val running = services
            .filter { employeeID > 0 && it.optInt("employeeID", employeeID) == employeeID }
            .mapNotNull { service -> end(service)?.let { service.optInt("id") to (service to it) } }
            .toMap()
        val stored = preferences(app)
        val shown = stored.getStringSet("ids", emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
        val alerted = stored.getStringSet("alerted", emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
        (shown + alerted + alarms.keys - running.keys).forEach { id ->
            manager.cancel(RUNNING, id)
            manager.cancel(ENDED, id)
            alarms.remove(id)?.let { alarmManager?.cancel(it.second) }
        }
        createChannel(app)
        val now = System.currentTimeMillis()
        val nowAlerted = alerted.intersect(running.keys).toMutableSet()
        running.forEach { (id, value) ->
            val (service, ends) = value
            if (ends > now) {
                // A service whose end moved later alerts again at its new end.
                nowAlerted -= id
                show(app, id, service, ends)
                if (alarms[id]?.first != ends) {
                    alarms.remove(id)?.let { alarmManager?.cancel(it.second) }
                    val listener = AlarmManager.OnAlarmListener { ended(app, id, service) }
                    // A listener alarm needs no exact-alarm permission; it lives as long as the app.
                    alarmManager?.setExact(AlarmManager.RTC_WAKEUP, ends, RUNNING, listener, null)
                    alarms[id] = ends to listener
                }
            } else if (id !in nowAlerted) {
                alert(app, id, service)
                nowAlerted += id
            }
        }
        stored.edit()
            .putStringSet("ids", running.keys.map(Int::toString).toSet())
            .putStringSet("alerted", nowAlerted.map(Int::toString).toSet())
            .apply()
    }

    @Synchronized
    private fun ended(context: Context, id: Int, service: JSONObject) {
        alarms.remove(id)
        val stored = preferences(context)
        val alerted = stored.getStringSet("alerted", emptySet()).orEmpty()
        if (id.toString() in alerted) return
        alert(context, id, service)
        stored.edit().putStringSet("alerted", alerted + id.toString()).apply()
    }

    private fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Tiempo de servicios", NotificationManager.IMPORTANCE_HIGH))
    }

    private fun openService(context: Context, id: Int): PendingIntent {
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent().setPackage(context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("provider_assignment_id", id.toString())
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** The ongoing notification of a running service, counting down to its end. */
    private fun show(context: Context, id: Int, service: JSONObject, ends: Long) {
        val title = service.str("service").ifBlank { "Servicio" }
        val time = Instant.ofEpochMilli(ends).atZone(zone).toLocalTime().toString().take(5)
        notify(context, RUNNING, id, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Servicio en curso: $title")
            .setContentText("Termina a las $time")
            .setWhen(ends)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(openService(context, id)))
    }

    /** Replaces the running notification with the alert that the service time is over. */
    private fun alert(context: Context, id: Int, service: JSONObject) {
        val title = service.str("service").ifBlank { "Servicio" }
        NotificationManagerCompat.from(context).cancel(RUNNING, id)
        notify(context, ENDED, id, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Tiempo cumplido: $title")
            .setContentText("Termina el servicio en la app.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(openService(context, id)))
    }

    private fun notify(context: Context, tag: String, id: Int, builder: NotificationCompat.Builder) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        try {
            manager.notify(tag, id, builder.build())
        } catch (error: SecurityException) {
            Log.w("GRP5", "Notification permission missing", error)
        }
    }
}
