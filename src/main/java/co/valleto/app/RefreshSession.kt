/*
 * Re-fetches softphone_config within 20 seconds, installs it as the account and, when the app is
 * in the foreground or waking with no call, starts or registers the SIP engine. Results are
 * ignored once generation moves past epoch. Authorization errors clear the session, and other
 * errors retry later.
 */
package co.valleto.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

private suspend fun fetchSoftphoneConfig(store: PhoneStore): PhoneAccount {
    return PhoneAccount.parse(store.api.request("softphone_config"))
}

internal suspend fun PhoneStore.refreshSession(epoch: Int) {
    try {
        val refreshedAccount = withTimeout(20_000) { fetchSoftphoneConfig(this@refreshSession) }
        if (epoch != generation || !authorized) return
        validatedAt = now()
        account = refreshedAccount
        val lines = refreshedAccount.lines
        if (lines.none { it.id == branch }) {
            branch = lines.firstOrNull()?.id ?: 0
        }
        // Skips registration during a call, in the background, or while registration is already in
        // progress or done.
        if (call || (!foreground && !waking)) return
        if (registered || registering) return
        status = "Conectando"
        if (!ready) {
            if (!booting) {
                booting = true
                val started = SipEngine.start(certificate.absolutePath, api.deviceID)
                if (started != 0 && started != 11) {
                    booting = false
                    retryLater("No se pudo iniciar el telefono ($started).")
                }
            }
        } else {
            register()
        }
    } catch (error: CancellationException) {
        if (error !is TimeoutCancellationException || epoch != generation) throw error
        retryLater("S4 no respondio a tiempo.")
    } catch (error: Exception) {
        if (epoch != generation) return
        // A 401, 403 or 422 ApiFailure revokes access, while other exceptions have no status and
        // fall through.
        if ((error as? ApiFailure)?.status in listOf(401, 403, 422)) {
            SipEngine.command(0, "")
            endCall()
            account = null
            registered = false
            registering = false
            authorized = false
            status = "Sin permiso"
            this.error = error.message
        } else if (!call) {
            retryLater("No se pudo verificar la cuenta SIP.")
        } else {
            // During a call, only nextAttempt is pushed 10_000 past now(), which leaves the call
            // alone.
            nextAttempt = now() + 10_000
        }
    }
}
