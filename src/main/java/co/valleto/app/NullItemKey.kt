package co.valleto.app

/**
 * Ignores its argument and always returns null.
 */
private fun NullItemKey(): (Any?) -> Any? = { null }

/**
 * Ignores the item and always returns null as its key.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? =
    null
}
