/*
 * Turns a per-item key lambda into a lookup by list index; key must be non-null.
 */
package co.valleto.app

import org.json.JSONObject

internal class SaleItemsKey(
    private val key: ((Any) -> Any)?,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key!!.invoke(items[index])
}
