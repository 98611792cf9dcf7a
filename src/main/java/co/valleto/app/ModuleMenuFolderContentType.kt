/*
 * Works as an index-to-content-type adapter: each call fetches the item at that position and
 * passes it on.
 */
package co.valleto.app

internal class ModuleMenuFolderContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Returns the content type of the item at this index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
