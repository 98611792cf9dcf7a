/*
 * Raises the quantity of the line matched by identity, not equality, by one. A missing quantity
 * reads as 0, so it becomes 1.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class SaleScreenLineIncrement(private val lines: MutableState<List<JSONObject>>, private val line: JSONObject) : () -> Unit { override fun invoke() { setSaleScreenLines(lines, saleScreenLines(lines).map { if (it === line) merged(it, obj("quantity" to it.optInt("quantity") + 1)) else it }) } }
