/*
 * Turns a per-item content-type lambda into a lookup by list index; contentType must be non-null.
 */
package co.valleto.app

import org.json.JSONObject

internal class SaleItemsContentType(
    private val contentType: ((Any) -> Any?)?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType!!.invoke(items[index])
}
