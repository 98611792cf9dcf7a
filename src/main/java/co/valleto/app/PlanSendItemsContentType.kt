/*
 * Maps an index to its item's content type, and an out-of-range index throws.
 */
package co.valleto.app

internal class PlanSendItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
