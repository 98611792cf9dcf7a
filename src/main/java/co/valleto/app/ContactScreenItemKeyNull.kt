package co.valleto.app

// Default per-item lambda of the contacts list: yields null for every item.
object ContactScreenItemKeyNull : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
