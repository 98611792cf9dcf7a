package co.valleto.app

// Default per-item lambda of the field list: yields null for every item.
object ContactScreenItemContentTypeNull : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every field shares one null result.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
