package co.valleto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

// Calendar grid for one month; days with bookings are highlighted and marked with a dot.
@Composable fun MonthGrid(month: YearMonth, bookings: List<JSONObject>, onSelectDay: (YearMonth) -> Unit, onDrop: (String) -> Unit) {
    // Bookings are keyed by the local date their slot starts on, and slots that fail to parse are
    // dropped. Only the presence of a key is read below, not the count.
    val counts = bookings.groupBy { parseSlot(str(it, "slot"))?.startAt?.toLocalDate() }.filterKeys { it != null }.mapValues { it.value.size }
    androidx.compose.foundation.layout.Column {
        androidx.compose.foundation.layout.Row {
            DayOfWeek.values().forEach { day ->
                androidx.compose.material3.Text(
                    day.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // ISO day-of-week runs 1 (Monday) to 7 (Sunday), so this is the number of blank cells
        // before day 1. A month starting on a Wednesday gets 2.
        val leading = month.atDay(1).dayOfWeek.value - 1   // Mon=0..Sun=6
        val total = month.lengthOfMonth()
        // Ceiling division over full weeks. For example, 6 leading cells and 31 days give
        // (6+31+6)/7 = 6 rows.
        val rows = (leading + total + 6) / 7
        val today = LocalDate.now()
        for (row in 0 until rows) {
            androidx.compose.foundation.layout.Row {
                for (col in 0 until 7) {
                    // Cells before day 1 or after the last day give numbers outside 1..total, so
                    // their date is null.
                    val day = row * 7 + col - leading + 1
                    val date = if (day in 1..total) month.atDay(day) else null
                    val has = date != null && counts.containsKey(date)
                    val inMonth = date != null && inRange(date, month, endInclusive = true)
                    // Only dates from today onward accept taps, which leaves past days and padding
                    // cells inert.
                    val selectable = date != null && inMonth && date >= today
                    Box(
                        Modifier
                            .weight(1f)
                            .padding(3.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                when {
                                    // A day with bookings keeps the booking highlight even when it
                                    // is today.
                                    has -> MaterialTheme.colorScheme.primaryContainer
                                    date == today -> MaterialTheme.colorScheme.surfaceVariant
                                    else -> Color.Transparent
                                }
                            )
                            .then(if (selectable) Modifier.clickable { onSelectDay(YearMonth.from(date)) } else Modifier)
                            .height(48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            androidx.compose.material3.Text(
                                day.toString(),
                                style = MaterialTheme.typography.bodySmall,
                                color = when {
                                    // The dimmed colour is checked first, so it overrides the
                                    // today colour for any cell that is not selectable.
                                    !selectable -> MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                                    date == today -> MaterialTheme.colorScheme.primary
                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                                fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal
                            )
                            if (has) {
                                Box(Modifier.size(5.dp).clip(androidx.compose.foundation.shape.CircleShape)
                                    .background(MaterialTheme.colorScheme.primary))
                            }
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            // The month is passed as the ISO-8601 string of its first day, in the form yyyy-MM-01.
            androidx.compose.material3.TextButton(onClick = { onDrop(month.atDay(1).toString()) }) { Text("لم يحضر (brk=2) — كل الشهر") }
        }
    }
}

@Composable
private fun PDSCreateScreen(model: AppModel) {
    // Compose sees a change here only when a different object is assigned. Editing this JSONObject
    // in place does not trigger recomposition.
    var form by remember { mutableStateOf(JSONObject()) }
    var showConfirm by remember { mutableStateOf(false) }
    LazyColumn {
        item {
            // Enabled only while idle and when every required field is filled in
            Button(
                onClick = { showConfirm = true },
                enabled = !model.busy && listOf("firstName", "lastName", "document", "phone", "documentType", "branchID")
                    .all { str(form, it).isNotBlank() }
            ) {
                Text("Save")
            }
        }
    }
}
