package co.valleto.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * Removes only the first payment equal to p.
 */
internal class SaleScreenPaymentRemove(private val payments: MutableState<List<JSONObject>>, private val p: JSONObject) : () -> Unit { override fun invoke() { setSaleScreenPayments(payments, saleScreenPayments(payments) - p) } }
