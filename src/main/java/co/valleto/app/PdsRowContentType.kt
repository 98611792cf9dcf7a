/*
 * Looks up the JSON row at an index and returns its content type.
 */
package co.valleto.app

import org.json.JSONObject

internal class PdsRowContentType(private val contentType: (JSONObject) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
