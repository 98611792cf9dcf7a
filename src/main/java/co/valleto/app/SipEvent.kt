/*
 * Immutable record of one event: numeric type and status, call ID, peer.
 */
package co.valleto.app

/**
 * Equality compares all four fields, not object identity.
 */
data class SipEvent(
    val type: Int,
    val callID: String,
    val peer: String,
    val status: Int
)
