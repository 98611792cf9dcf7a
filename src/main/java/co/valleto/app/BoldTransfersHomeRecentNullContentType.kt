/*
 * Supplies null as every recent row's content type, so all those rows count as one kind.
 */
package co.valleto.app

// Default content type: every item gets the same (null) type.
object BoldTransfersHomeRecentNullContentType : Function1<Any?, Nothing?> {
    /**
     * The item argument is ignored, so any input, including null, gives null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
