/*
 * Lowers the quantity of the line matched by identity by one, then drops any line at zero or
 * below. A quantity of 1 becomes 0 and the line disappears.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class SaleScreenLineDecrement(private val lines: MutableState<List<JSONObject>>, private val line: JSONObject) : () -> Unit { override fun invoke() { setSaleScreenLines(lines, saleScreenLines(lines).map { if (it === line) merged(it, obj("quantity" to it.optInt("quantity") - 1)) else it }.filter { it.optInt("quantity") > 0 }) } }
