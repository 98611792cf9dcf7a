/*
 * Maps a list index to the key that key computes for items[index].
 */
package co.valleto.app

import org.json.JSONObject

internal class BookingItemsKey(private val key: ((Any?)) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
