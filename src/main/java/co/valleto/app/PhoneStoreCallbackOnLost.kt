/*
 * On network loss, unless the store is closed or still online, clears registration flags and shows
 * an offline status.
 */
package co.valleto.app

internal class PhoneStoreCallbackOnLost(
    private val store: PhoneStore
) {
    suspend fun invoke() {
        if (store.closed || store.online()) return
        store.registered = false
        store.registering = false
        store.status = "Sin conexion"
    }
}
