/*
 * Turns an item-to-key function into the index-to-key function a lazy list asks for, over the list
 * it was given.
 */
package co.valleto.app

import org.json.JSONObject

// Maps a list index to the key of the item at that index.
class BoldTransfersHomeRecentKey(
    private val key: Function1<JSONObject, Any>,
    private val items: List<JSONObject>
) : Function1<Int, Any> {
    /**
     * The index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
