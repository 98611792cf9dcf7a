/*
 * Handles a VoIP push wake: it fetches the call for normalizedID, loads the returned profile as
 * the account, then starts or registers the SIP engine, and any failure ends the wake through
 * stopWake.
 */
package co.valleto.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun PhoneStore.receiveVoipPushSession(epoch: Int, normalizedID: String) {
    try {
        val response = withTimeout(20_000) { fetchVoipPushResponse(normalizedID) }
        // Drops the result if a newer session has bumped generation or another call now owns the
        // wake.
        if (epoch != generation || wakeCallID != normalizedID) return

        if (!response.optBoolean("active")) {
            stopWake("La llamada ya no esta disponible.")
            return
        }

        val wakeAccount = PhoneAccount.parse(response.child("profile"))
        validatedAt = now()
        account = wakeAccount
        val wakeLines = wakeAccount.lines
        // Keeps branch valid by falling back to the first line's id, or to 0 when there are no
        // lines.
        if (wakeLines.none { it.id == branch }) {
            branch = wakeLines.firstOrNull()?.id ?: 0
        }
        status = "Conectando llamada entrante"

        if (!registered && !registering) {
            if (!ready) {
                if (!booting) {
                    booting = true
                    val started = SipEngine.start(certificate.absolutePath, api.deviceID)
                    // Only 0 and 11 count as a successful start.
                    if (started != 0 && started != 11) {
                        booting = false
                        stopWake("No se pudo iniciar el telefono ($started).")
                    }
                }
                return
            }
            register()
        } else if (registered) {
            markVoipReady()
        }
    } catch (error: CancellationException) {
        // Other cancellations, and stale ones, are rethrown so that cancellation still propagates.
        if (error !is TimeoutCancellationException || epoch != generation) throw error
        stopWake("S4 no respondio a tiempo.")
    } catch (error: Exception) {
        if (epoch != generation) return
        stopWake((error as? ApiFailure)?.message ?: "No se pudo preparar la llamada entrante.")
    }
}
