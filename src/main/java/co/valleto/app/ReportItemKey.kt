/*
 * Turns a list index into that item's key by passing items[index] to key.
 */
package co.valleto.app

internal class ReportItemKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
