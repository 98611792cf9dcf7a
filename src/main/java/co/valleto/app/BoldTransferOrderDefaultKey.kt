package co.valleto.app

/**
 * Ignores its argument and always returns null, so no key is supplied.
 */
internal val BoldTransferOrderDefaultKey = { _: Any? -> null }
