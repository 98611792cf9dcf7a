/*
 * Asks the server to dial a phone for the store's branch, then starts an outgoing SIP call to the
 * target it returns. The epoch captured at construction is compared with store.generation, so a
 * reply to an outdated request changes no call state and leaves pending alone.
 */
package co.valleto.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class PhoneStoreDial(
    private val store: PhoneStore,
    private val epoch: Int,
    private val phone: String
) {
    suspend fun invoke() {
        try {
            // A server taking over 20 seconds raises TimeoutCancellationException, which becomes a
            // user-facing error below.
            val response = withTimeout(20_000) {
                store.api.request("softphone_dial", obj("branchID" to store.branch, "phone" to phone))
            }
            // Drops the reply if the generation moved on, authorization or foreground was lost, or
            // another call started meanwhile.
            if (epoch != store.generation || !store.authorized || !store.foreground || store.call) return
            val target = str(response, "target")
            // A target that PhoneRules rejects throws IllegalArgumentException, which ends in the
            // generic error branch.
            require(PhoneRules.target(target))
            if (!store.prepareAudio()) return
            // Call state is set before the SIP command, so a failed start can be undone through
            // endCall.
            store.call = true; store.incoming = false; store.connected = false; store.peer = phone
            store.status = "Llamando"
            // command 2 starts the outgoing call to the target
            if (!SipEngine.command(2, target)) {
                store.endCall(); store.error = "No se pudo iniciar la llamada."; return
            }
        } catch (c: CancellationException) {
            if (c is TimeoutCancellationException) store.error = "S4 no respondio. La llamada no se inicio."
            else throw c
        } catch (e: Exception) {
            if (epoch == store.generation) store.error = (e as? ApiFailure)?.message ?: "No se pudo preparar la llamada."
        } finally {
            if (epoch == store.generation) store.pending = false
        }
    }
}
