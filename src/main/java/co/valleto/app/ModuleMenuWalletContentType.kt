/*
 * Holds a content-type function and an item list, and answers for an index by applying the
 * function to that item at call time.
 */
package co.valleto.app

internal class ModuleMenuWalletContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item by position and applies the content-type function to it.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
