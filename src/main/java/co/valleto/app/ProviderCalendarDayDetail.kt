/*
 * Holds one calendar date together with its raw JSON entries.
 */
package co.valleto.app

import org.json.JSONObject

internal data class ProviderCalendarDayDetail(
    val date: String,
    val entries: List<JSONObject>
)
