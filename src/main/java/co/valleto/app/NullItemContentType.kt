package co.valleto.app

/**
 * Ignores its argument and always returns null.
 */
private fun NullItemContentType(): (Any?) -> Any? = { null }
