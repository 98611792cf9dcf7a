package co.valleto.app

/**
 * Always yields null, so every block item gets the same result.
 */
internal object PdsBlockNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
