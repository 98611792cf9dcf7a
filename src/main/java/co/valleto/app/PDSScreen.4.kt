package co.valleto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import org.json.JSONObject

// Month calendar grid: a header with month navigation, weekday labels and one row per week,
// with a tappable cell for each day that shows its count.

/** Calendario mensual con el recuento de cada día. */
@Composable
fun MonthGrid(
    month: YearMonth,
    days: List<JSONObject>,
    move: (YearMonth) -> Unit,
    select: (String) -> Unit,
) {
    Column {
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            // Only reports the neighbouring month; the caller decides what month to pass back.
            IconButton(onClick = { move(month.minusMonths(1)) }) { Text("<") }
            Text(month.toString(), Modifier.weight(1f))
            IconButton(onClick = { move(month.plusMonths(1)) }) { Text(">") }
        }
        Row(Modifier) {
            // Label order must match the Sunday-first offset, where Sunday's value 7 maps to
            // column 0.
            listOf("D", "L", "M", "X", "J", "V", "S").forEach { Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { Text(it) } }
        }
        // Sunday-first column of the first day of the month
        val firstOffset = (month.atDay(1).dayOfWeek.value % 7)
        // Ceiling of (offset + days) / 7. A 31-day month starting Wednesday (offset 3) gives (3 +
        // 31 + 6) / 7 = 5 rows, and a 28-day month starting Sunday gives 4.
        val weeks = ((firstOffset + month.lengthOfMonth()) + 6) / 7
        repeat(weeks) { week ->
            Row(Modifier) {
                repeat(7) { weekday ->
                    val dayNumber = week * 7 + weekday - firstOffset + 1
                    if (dayNumber in 1..month.lengthOfMonth()) {
                        val date = month.atDay(dayNumber).toString()
                        // A date with no entry in days shows as zero, with no count and the plain
                        // background.
                        val count = days.firstOrNull { it.str("date") == date }?.optInt("count") ?: 0
                        Column(
                            Modifier.weight(1f).height(58.dp).padding(2.dp).background(if (count > 0) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant).clickable { select(date) },
                            Arrangement.Center,
                            Alignment.CenterHorizontally,
                        ) { Text(dayNumber.toString()); Text(if (count > 0) count.toString() else "", style = MaterialTheme.typography.labelSmall) }
                    } else {
                        // Blank cells before and after the month keep each weekday in its column.
                        Spacer(Modifier.weight(1f).height(58.dp))
                    }
                }
            }
        }
    }
}
