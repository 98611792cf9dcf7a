package co.valleto.app

import org.json.JSONObject

/**
 * Maps an index to the key of the item there.
 */
internal class BookingItemsKey(private val key: ((Any?)) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
