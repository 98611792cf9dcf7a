/*
 * Turns a per-item content-type function into a per-index one by looking up items[index].
 */
package co.valleto.app

class ContactScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
