/*
 * Supplies the row body for a lazy list of payments. Given an index, it reads that payment from
 * items and shows its label with its amount passed through money. Its delete button hands the same
 * JSONObject and the shared payments state to removePayment.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal fun PaymentLineContent(
    items: List<JSONObject>,
    payments: MutableState<MutableList<JSONObject>>,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val payment = items[index]
        Row(
            verticalAlignment = Alignment.Top,
        ) {
            // A missing or non-numeric amount is shown as money(0.0).
            Text(
                str(payment, "label") + " " + money(payment.optDouble("amount", 0.0)),
                modifier = Modifier.weight(1f),
            )
            IconButton(
                onClick = { removePayment(payments, payment) },
            ) {
                Icon(
                    Icons.Default.Delete,
                    null,
                )
            }
        }
    }
