/*
 * Turns a per-item key function into one looked up by list index.
 */
package co.valleto.app

private class KeyByIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
