package co.valleto.app

// Maps a lazy list index to the key of the item at that index
internal class BoldNewOrderItemsKeyLookup(
    private val key: (BoldDraftRecipient) -> Any,
    private val items: List<BoldDraftRecipient>,
) : Function1<Int, Any> {
    /**
     * index must lie within items, and keys must be distinct.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
