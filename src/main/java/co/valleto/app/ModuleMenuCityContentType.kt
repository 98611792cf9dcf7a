/*
 * Turns an item-based content-type function into an index-based one over the given list.
 */
package co.valleto.app

internal class ModuleMenuCityContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
