package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Row for one booking; i must be a valid index into items.
 */
internal class BookingRow(private val items: List<JSONObject>, private val service: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(LazyItemScope: LazyItemScope, i: Int) { val b = items[i]
        // An empty service title falls back to "Cita".
        ListItem(headlineContent = { Text(str(b, "service.title").ifEmpty { "Cita" }) },
            supportingContent = { Text("${str(b, "start")} \u2013 ${str(b, "end")} \u2022 ${str(b, "status")}", fontSize = 12.sp) },
            trailingContent = { val pend = bookingIsPending(b); if (pend) {
                TextButton(onClick = { service.value = b }) { Text("Reagendar") }
            } else { Text(if (str(b, "status") == "paid") "Pagada" else "Cancelada", fontSize = 12.sp, color = Color.Gray) } }) }
}

// Paid and cancelled bookings are settled; any other status can still be rescheduled.
private fun bookingIsPending(booking: JSONObject): Boolean = str(booking, "status") !in setOf("paid", "cancelled")
