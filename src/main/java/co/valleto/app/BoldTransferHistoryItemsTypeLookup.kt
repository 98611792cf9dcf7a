package co.valleto.app

import org.json.JSONObject

// Maps a lazy list index to the content type of the item at that index
class BoldTransferHistoryItemsTypeLookup(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items; null means no type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
