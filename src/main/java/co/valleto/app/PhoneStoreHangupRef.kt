/*
 * A function object that calls the store's hangup each time it is invoked.
 */
package co.valleto.app

internal class PhoneStoreHangupRef(
    private val receiver: PhoneStore
) : () -> Unit {
    override fun invoke() {
        receiver.hangup()
    }
}
