package co.valleto.app

/**
 * Ignores the item and always returns null as its key.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? =
    null
}
