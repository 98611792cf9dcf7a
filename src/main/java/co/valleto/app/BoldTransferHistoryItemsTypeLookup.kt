package co.valleto.app

import org.json.JSONObject

// Maps a lazy list index to the content type of the item at that index
class BoldTransferHistoryItemsTypeLookup(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items; null means no type.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
