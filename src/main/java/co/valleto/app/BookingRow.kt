/*
 * Renders the booking at index i of items as a list row. The headline falls back to "Cita" when
 * the service title is empty, and the subtitle joins start, end and status. A pending booking gets
 * a "Reagendar" button that stores it in service; a settled one shows "Pagada" for paid and
 * "Cancelada" otherwise.
 */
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

internal class BookingRow(private val items: List<JSONObject>, private val service: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { val booking = items[i]
        ListItem(headlineContent = { Text(str(booking, "service.title").ifEmpty { "Cita" }) },
            supportingContent = { Text("${str(booking, "start")} \u2013 ${str(booking, "end")} \u2022 ${str(booking, "status")}", fontSize = 12.sp) },
            trailingContent = { if (bookingIsPending(booking)) {
                TextButton(onClick = { service.value = booking }) { Text("Reagendar") }
            } else { Text(if (str(booking, "status") == "paid") "Pagada" else "Cancelada", fontSize = 12.sp, color = Color.Gray) } }) }
}

// Paid and cancelled bookings are settled; any other status can still be rescheduled.
private fun bookingIsPending(booking: JSONObject): Boolean = str(booking, "status") !in setOf("paid", "cancelled")
