package co.valleto.app

import org.json.JSONObject

/**
 * Maps a position to contentType(items[position]), which may be null.
 */
internal fun InboxItemTypeAt(contentType: (JSONObject) -> Any?, items: List<JSONObject>): (Int) -> Any? = { contentType(items[it]) }
