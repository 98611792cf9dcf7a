package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import co.valleto.app.ComposableSingletonsProviderPortal as Labels

/**
 * The provider's calendar by month (provider_calendar): a month grid where the days with services
 * stand out, and a day's detail with its services.
 */
@Composable
fun ProviderCalendarScreen(model: AppModel, page: Page) {
    var month by remember { mutableStateOf(YearMonth.now(ZoneId.of("America/Bogota"))) }
    var days by remember { mutableStateOf(listOf<ProviderCalendarDayDetail>()) }
    var selected by remember { mutableStateOf<ProviderCalendarDayDetail?>(null) }
    LaunchedEffect(month) {
        days = emptyList()
        try {
            days = arr(model.api.request("provider_calendar", obj("month" to month.toString())), "days")
                .map { ProviderCalendarDayDetail(str(it, "date"), arr(it, "entries")) }
        } catch (error: Exception) { model.report(error) }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = Labels.availabilityHeader)
        val day = selected
        if (day != null) {
            item { Text(day.date, style = MaterialTheme.typography.titleMedium) }
            day.entries.forEach { entry ->
                item {
                    Column {
                        Text(entry.str("service"), fontWeight = FontWeight.Bold)
                        KeyValue("Hora", entry.str("startsAt").replace('T', ' ').drop(11).take(5))
                        KeyValue("Cliente", entry.str("clientName"))
                        KeyValue("Sede", entry.str("branchName"))
                    }
                }
            }
            item { OutlinedButton({ selected = null }, content = Labels.backButtonContent) }
            return@LazyColumn
        }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton({ month = month.minusMonths(1) }, content = Labels.previousMonthIcon)
                Text(
                    month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.forLanguageTag("es-CO"))).replaceFirstChar { it.uppercase() },
                    Modifier.weight(1f), style = MaterialTheme.typography.titleMedium
                )
                IconButton({ month = month.plusMonths(1) }, content = Labels.nextMonthIcon)
            }
        }
        item {
            Row { listOf("L", "M", "M", "J", "V", "S", "D").forEach { Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant) } }
        }
        // Weeks start on Monday; the cells before the 1st and after the last day stay blank.
        val offset = month.atDay(1).dayOfWeek.value - 1
        (0 until (offset + month.lengthOfMonth() + 6) / 7).forEach { week ->
            item {
                Row {
                    (1..7).forEach { column ->
                        val number = week * 7 + column - offset
                        val dayDetail = days.firstOrNull { it.date == month.atDay(number.coerceIn(1, month.lengthOfMonth())).toString() }
                        Box(
                            Modifier.weight(1f).aspectRatio(1f).clickable(enabled = number in 1..month.lengthOfMonth() && dayDetail != null) { selected = dayDetail },
                            contentAlignment = Alignment.Center
                        ) {
                            if (number in 1..month.lengthOfMonth()) Text(
                                "$number",
                                fontWeight = if (dayDetail != null) FontWeight.Bold else FontWeight.Normal,
                                color = if (dayDetail != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }
            }
        }
    }
}
