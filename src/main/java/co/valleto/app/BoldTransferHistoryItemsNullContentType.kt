package co.valleto.app

import org.json.JSONObject

// Default content type of a lazy list item: none
object BoldTransferHistoryItemsNullContentType : Function1<JSONObject, Nothing?> {
    /**
     * Every order returns null, so all rows share one content type.
     */
    override fun invoke(order: JSONObject): Nothing? = null
}
