/*
 * When a network becomes available and the store is neither closed nor in a call, resets
 * registration flags and runs tick at once.
 */
package co.valleto.app

internal class PhoneStoreCallbackOnAvailable(
    private val store: PhoneStore
) {
    suspend fun invoke() {
        if (store.closed || store.call) return
        store.registered = false
        store.registering = false
        store.nextAttempt = 0L
        store.tick()
    }
}
