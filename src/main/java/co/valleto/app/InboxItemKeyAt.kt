package co.valleto.app

import org.json.JSONObject

/**
 * Maps a position to key(items[position]); an out-of-range position throws.
 */
internal fun InboxItemKeyAt(key: (JSONObject) -> Any, items: List<JSONObject>): (Int) -> Any = { key(items[it]) }
