package co.valleto.app

// Default key for a list item: none.
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item, including null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
