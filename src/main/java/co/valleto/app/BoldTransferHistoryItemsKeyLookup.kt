package co.valleto.app

import org.json.JSONObject

// Maps a lazy list index to the key of the item at that index
class BoldTransferHistoryItemsKeyLookup(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : Function1<Int, Any> {
    /**
     * p1 must be a valid index into items, and keys must be distinct.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
