/*
 * Adapts a per-item key function to the index-based key lookup of lazy lists.
 */
package co.valleto.app

internal class InboxContactKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
