package co.valleto.app

/**
 * One line of the softphone account, as PhoneAccount.parse reads it from softphone_config: the
 * dial prefix routes a call through this line, and a line with a queue also receives its calls.
 */
data class PhoneLine(
    val id: Int,
    val name: String,
    val color: String,
    val prefix: String,
    val queue: String,
    val externalCallsReady: Boolean,
)
