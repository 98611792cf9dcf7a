package co.valleto.app

import org.json.JSONObject

// Maps a lazy list index to the key of the item at that index
class BoldTransferHistoryItemsKeyLookup(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : Function1<Int, Any> {
    /**
     * index must lie within items, and keys must be distinct.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
