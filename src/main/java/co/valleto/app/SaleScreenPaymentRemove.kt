package co.valleto.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * Removes only the first payment equal to payment.
 */
internal class SaleScreenPaymentRemove(private val payments: MutableState<List<JSONObject>>, private val payment: JSONObject) : () -> Unit { override fun invoke() { setSaleScreenPayments(payments, saleScreenPayments(payments) - payment) } }
