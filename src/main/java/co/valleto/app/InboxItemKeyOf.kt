package co.valleto.app

import org.json.JSONObject

/**
 * Same mapping as InboxItemKeyAt; an out-of-range position throws.
 */
private fun InboxItemKeyOf(key: (JSONObject) -> Any, items: List<JSONObject>): (Int) -> Any = { key(items[it]) }
