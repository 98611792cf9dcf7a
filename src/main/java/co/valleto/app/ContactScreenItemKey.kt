/*
 * Turns a per-item key function into a per-index one over items.
 */
package co.valleto.app

class ContactScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
