/*
 * Adapts a per-item key function into a per-position one over the given items.
 */
package co.valleto.app

internal class ModuleMenuFolderKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Returns the key of the item at this index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
