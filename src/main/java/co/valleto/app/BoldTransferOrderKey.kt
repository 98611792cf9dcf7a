/*
 * Turns a per-item key function into an index lookup over items.
 */
package co.valleto.app

import org.json.JSONObject

internal fun BoldTransferOrderKey(
    key: (JSONObject) -> Any,
    items: List<JSONObject>,
) = { index: Int -> key(items[index]) }
