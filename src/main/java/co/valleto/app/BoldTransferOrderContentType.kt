/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package co.valleto.app

import org.json.JSONObject

internal fun BoldTransferOrderContentType(
    contentType: (JSONObject) -> Any?,
    items: List<JSONObject>,
) = { index: Int -> contentType(items[index]) }
