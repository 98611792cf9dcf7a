/*
 * Shows one payment as its type name and date beside its value; a missing value shows as 0.0.
 */
package co.valleto.app

import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RecordPaymentsItem(payment: JSONObject) {
    KeyValue("${paymentName(payment.optInt("type"))} ${payment.str("date")}", money(payment.optDouble("value", 0.0)))
}
