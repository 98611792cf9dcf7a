/*
 * Adapts a per-item content-type function to the index-based lookup that lazy lists call.
 */
package co.valleto.app

internal class InboxContactContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
