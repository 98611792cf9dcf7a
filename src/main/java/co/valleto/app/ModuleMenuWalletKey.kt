/*
 * Looks up keys by index over the held list and returns the key function's non-null result
 * unchanged.
 */
package co.valleto.app

internal class ModuleMenuWalletKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the item by position and applies the key function to it.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
