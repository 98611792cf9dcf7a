/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package co.valleto.app

import org.json.JSONObject

internal class BookingItemsContentType(private val contentType: ((Any?)) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
