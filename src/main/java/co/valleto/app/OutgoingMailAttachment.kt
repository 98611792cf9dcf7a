/*
 * Holds one outgoing mail attachment's name, MIME type and raw bytes.
 */
package co.valleto.app

internal data class OutgoingMailAttachment(val name: String, val mime: String, val bytes: ByteArray)
