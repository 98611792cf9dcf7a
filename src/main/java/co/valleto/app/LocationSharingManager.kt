package co.valleto.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shares the device's location with the server while a user who accepted sharing (preference
 * "consent_<userID>" in "location_sharing") is signed in and the location permission is granted.
 * The newest last-known fix is sent right away and then every 15 minutes.
 */
object LocationSharingManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    @Synchronized
    fun onSession(context: Context, api: GRP5API, userID: Int) {
        job?.cancel()
        job = null
        val app = context.applicationContext
        if (!app.getSharedPreferences("location_sharing", Context.MODE_PRIVATE).getBoolean("consent_$userID", false)) return
        job = scope.launch {
            while (isActive) {
                lastLocation(app)?.let { location ->
                    try {
                        api.request("location_update", obj(
                            "latitude" to location.latitude, "longitude" to location.longitude,
                            "accuracy" to location.accuracy.toDouble(), "capturedAt" to location.time
                        ))
                    } catch (error: Exception) {
                        Log.w("GRP5", "Location update failed", error)
                    }
                }
                delay(15 * 60_000L)
            }
        }
    }

    /** Stops sharing for the account that signed out. */
    @Synchronized
    fun signOut(context: Context) {
        job?.cancel()
        job = null
    }

    private fun lastLocation(context: Context): Location? {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (_: SecurityException) {
            null
        }
    }
}
