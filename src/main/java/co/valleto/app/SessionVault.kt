package co.valleto.app

import android.content.Context
import java.util.UUID

/** Keeps the session token and a per-install device id in the app's private preferences. */
class SessionVault(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("grp5_session", Context.MODE_PRIVATE)

    val deviceID: String
        get() = synchronized(SessionVault::class.java) {
            preferences.getString("deviceID", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("deviceID", it).commit() }
        }

    fun token(): String? = preferences.getString("token", null)

    fun save(token: String) {
        preferences.edit().putString("token", token).commit()
    }

    fun clear() {
        preferences.edit().remove("token").commit()
    }
}
