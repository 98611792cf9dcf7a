/*
 * Looks up the JSON row at an index and returns its key.
 */
package co.valleto.app

import org.json.JSONObject

internal class PdsRowKey(private val key: (JSONObject) -> Any, private val items: List<JSONObject>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
