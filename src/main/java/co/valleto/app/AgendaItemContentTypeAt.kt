/*
 * Turns a per-item content-type function into an index-based one over items.
 */
package co.valleto.app

internal class AgendaItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
