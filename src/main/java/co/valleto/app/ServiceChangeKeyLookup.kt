/*
 * Maps a list index to its JSON item's key through the supplied key function.
 */
package co.valleto.app

import org.json.JSONObject

internal class ServiceChangeKeyLookup(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
