/*
 * Turns a list index into that item's content type by passing items[index] to contentType.
 */
package co.valleto.app

internal class ReportItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
