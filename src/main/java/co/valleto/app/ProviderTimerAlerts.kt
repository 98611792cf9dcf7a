/*
 * Keeps one in-process alarm per running service of the employee, so that a notification fires
 * when that service's timer runs out. sync works out each service's end through end, cancels
 * alarms whose service no longer runs and sets or replaces alarms whose end is new or has moved.
 * The alarms map is shared with every listener and is guarded by the object's monitor, both in
 * sync and inside each listener. When it fires, a listener removes its own entry before it calls
 * PushNotifications.show.
 */
package co.valleto.app

import android.app.AlarmManager
import android.content.Context
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

/**
 * Alerts at the end of the provider's running service timers. A service runs from its startedAt
 * for its durationMinutes until it is finished or completed. Every sync sets an alarm at the end of
 * each running service of the employee and drops the alarms of services that no longer run; the
 * alarm shows a "Tiempo cumplido" notification that opens the service (provider_assignment_id).
 */
object ProviderTimerAlerts {
    /**
     * Every startedAt is read as a local time of this zone, so an end does not depend on the
     * device's own zone.
     */
    private val zone = ZoneId.of("America/Bogota")
    // Alarms set in this process, by assignment id, with the end they were set for.
    private val alarms = mutableMapOf<Int, Pair<Long, AlarmManager.OnAlarmListener>>()

    /**
     * The end in epoch milliseconds of a running service, or null when it is not running: finished
     * or completed (lifecycleState, falling back to state), never started, or without a duration.
     * startedAt is a local date-time of the app's zone, such as "2026-12-15 09:10:00".
     */
    private fun end(service: JSONObject): Long? {
        if (service.str("lifecycleState", service.str("state")) in setOf("finished", "completed")) return null
        val minutes = service.optInt("durationMinutes")
        // The space becomes a T so that LocalDateTime.parse accepts the text, and take(19) keeps
        // only the part up to the seconds.
        val started = service.str("startedAt").trim().replace(' ', 'T')
        if (minutes <= 0 || started.isBlank()) return null
        val start = runCatching { LocalDateTime.parse(started.take(19)) }.getOrNull() ?: return null
        // Example: startedAt 09:10:00 with durationMinutes 45 ends at 09:55:00 in this zone,
        // turned into epoch milliseconds.
        return start.plusMinutes(minutes.toLong()).atZone(zone).toInstant().toEpochMilli()
    }

    @Synchronized
    fun sync(context: Context, employeeID: Int, services: List<JSONObject>) {
        val app = context.applicationContext
        // With no AlarmManager, sync returns at once and neither sets nor cancels any alarm.
        val manager = app.getSystemService(AlarmManager::class.java) ?: return
        val now = System.currentTimeMillis()
        // Only the employee's own services whose end is still ahead; without an employee nothing runs.
        val running = services
            .filter { employeeID > 0 && it.optInt("employeeID", employeeID) == employeeID }
            .mapNotNull { service -> end(service)?.takeIf { it > now }?.let { service.optInt("id") to (service to it) } }
            .toMap()
        (alarms.keys - running.keys).forEach { id -> alarms.remove(id)?.let { manager.cancel(it.second) } }
        running.forEach { (id, value) ->
            val (service, ends) = value
            // An alarm already set for this end stays; an end that moved replaces it.
            if (alarms[id]?.first == ends) return@forEach
            // The old listener is cancelled before the new one is set, so one service never has
            // two alarms at once.
            alarms.remove(id)?.let { manager.cancel(it.second) }
            val listener = AlarmManager.OnAlarmListener {
                // The entry is removed under the same lock that sync holds, so a later sync sees
                // no alarm for this id. Since that end is then past, the filter keeps the service
                // out and no alarm is set again.
                synchronized(this) { alarms.remove(id) }
                PushNotifications.show(
                    app,
                    "Tiempo cumplido: ${service.str("service").ifBlank { "Servicio" }}",
                    "Termina el servicio en la app.",
                    mapOf("provider_assignment_id" to id.toString())
                )
            }
            // A listener alarm needs no exact-alarm permission; it lives as long as the app.
            manager.setExact(AlarmManager.RTC_WAKEUP, ends, "provider_timer", listener, null)
            // Storing the end lets the next sync tell an unchanged end apart from one that moved.
            alarms[id] = ends to listener
        }
    }
}
