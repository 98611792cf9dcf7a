/*
 * A function object that forwards each SipEvent to the store's event handler.
 */
package co.valleto.app

internal class PhoneStoreEventRef(
    private val receiver: PhoneStore
) : (SipEvent) -> Unit {
    override fun invoke(event: SipEvent) {
        receiver.event(event)
    }
}
