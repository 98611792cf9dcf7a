package co.valleto.app

// Default content type of a lazy list item: none
internal object BoldNewOrderItemsNullContentType : Function1<BoldDraftRecipient, Nothing?> {
    /**
     * Every recipient returns null, so all rows share one content type.
     */
    override fun invoke(recipient: BoldDraftRecipient): Nothing? = null
}
