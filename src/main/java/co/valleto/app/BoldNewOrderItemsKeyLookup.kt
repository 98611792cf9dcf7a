package co.valleto.app

// Maps a lazy list index to the key of the item at that index
internal class BoldNewOrderItemsKeyLookup(
    private val key: (BoldDraftRecipient) -> Any,
    private val items: List<BoldDraftRecipient>,
) : Function1<Int, Any> {
    /**
     * p1 must be a valid index into items, and keys must be distinct.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
