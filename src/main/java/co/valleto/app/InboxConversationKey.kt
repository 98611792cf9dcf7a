/*
 * Adapts a per-item key function so a lazy list can look up conversation keys by index.
 */
package co.valleto.app

internal class InboxConversationKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
