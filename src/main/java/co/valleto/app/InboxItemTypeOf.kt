package co.valleto.app

import org.json.JSONObject

/**
 * Same mapping as InboxItemTypeAt; an out-of-range position throws.
 */
private fun InboxItemTypeOf(contentType: (JSONObject) -> Any?, items: List<JSONObject>): (Int) -> Any? = { contentType(items[it]) }
