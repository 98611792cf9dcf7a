/*
 * Wraps an item-to-type function as the index-to-type function a lazy list asks for, reading the
 * list it was given.
 */
package co.valleto.app

import org.json.JSONObject

// Maps a list index to the content type of the item at that index.
class BoldTransfersHomeRecentContentType(
    private val contentType: Function1<JSONObject, Any?>,
    private val items: List<JSONObject>
) : Function1<Int, Any?> {
    /**
     * Items are read on each call, and an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
