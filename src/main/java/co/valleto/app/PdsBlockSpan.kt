package co.valleto.app

/**
 * Always yields null, so every block item gets the same result.
 */
internal object PdsBlockSpan : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
