package co.valleto.app

// Maps a lazy list index to the content type of the item at that index
internal class BoldNewOrderItemsTypeLookup(
    private val contentType: (BoldDraftRecipient) -> Any?,
    private val items: List<BoldDraftRecipient>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items; null means no type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
