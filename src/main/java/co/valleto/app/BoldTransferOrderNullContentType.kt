package co.valleto.app

/**
 * Ignores its argument and always returns null, so no content type is supplied.
 */
internal val BoldTransferOrderNullContentType = { _: Any? -> null }
