/*
 * Turns a per-item content-type function into a lookup by list index; an out-of-range index
 * throws.
 */
package co.valleto.app

import org.json.JSONObject

internal class ServiceChangeContentTypeLookup(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
