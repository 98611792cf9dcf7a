/*
 * Shows partner business reports fetched from the "app_partner_reports" endpoint: a menu screen
 * loads the "overview" report, offers a company picker and lists the report kinds, and tapping a
 * kind pushes a Page carrying that kind's id and the chosen companyID. PartnerReportScreen reads
 * those two fields back, builds the request parameters from the kind's flags and refetches
 * whenever a filter changes. Both screens draw the returned JSON through PartnerReportContents,
 * which renders titled sections of rows followed by charts drawn as progress bars. The company
 * choice moves from the menu to a report only through the pushed page's fields.
 */
package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * Each id is sent as the "report" parameter and is matched against the page's "kind" field. The
 * report screen reads the dates and year flags to decide whether to add a date range or a year to
 * the request. The overview entry sets neither, so it sends only report and companyID.
 */
private val partnerKinds = listOf(
    PartnerKind("overview", "Overview", "Indicadores principales del negocio", Icons.Filled.Dashboard, false, false),
    PartnerKind("sales_daily", "Ventas diarias", "Ventas, recaudo y ticket promedio", Icons.Filled.TrendingUp, true, false),
    PartnerKind("expenses_daily", "Gastos diarios", "Egresos, categorias y carga financiera", Icons.Filled.TrendingDown, true, false),
    PartnerKind("monthly", "Cierres mensuales", "Resultado y tendencia de cada mes", Icons.Filled.CalendarMonth, false, true),
    PartnerKind("annual", "Reportes anuales", "Evolucion de los ultimos anos", Icons.Filled.DateRange, false, true),
    PartnerKind("comparison", "Comparativos VS", "Ano seleccionado frente al anterior", Icons.Filled.CompareArrows, false, true)
)

@Composable
fun PartnerReportsMenuScreen(model: AppModel) {
    // Stays null until the first response arrives, so the menu first shows only the title and the
    // kinds.
    val overview = remember { mutableStateOf<JSONObject?>(null) }
    // Zero means no company has been chosen yet, and it is sent as companyID 0 on the first
    // request.
    val company = remember { mutableIntStateOf(0) }
    // Keyed on the company, so picking one cancels any running fetch and requests again. Adopting
    // the server's companyID below also changes this key, which causes a second request with that
    // id.
    LaunchedEffect(company.intValue) {
        try {
            overview.value = model.api.request("app_partner_reports", obj("report" to "overview", "companyID" to company.intValue))
            // Without a chosen company yet, adopt the one the server reports
            if (company.intValue == 0) overview.value?.optInt("companyID")?.takeIf { it > 0 }?.let { company.intValue = it }
        } catch (error: Exception) { model.report(error) }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The picker appears only when the response lists more than one company. Ids travel as
        // strings; a value that does not parse keeps the current company.
        overview.value?.let { report ->
            if (arr(report, "companies").size > 1) item {
                Select("Empresa", company.intValue.toString(), arr(report, "companies").map { str(it, "id") to str(it, "name") }) { company.intValue = it.toIntOrNull() ?: company.intValue }
            }
        }
        item { Text("Reportes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
        // The page carries the company selected at the moment of the tap. A later change on the
        // report screen does not flow back to this menu.
        items(partnerKinds) { kind ->
            FunctionRow(kind.icon, kind.title, kind.subtitle) { model.push(Page("partner_report", kind.title, obj("kind" to kind.id, "companyID" to company.intValue))) }
        }
        // The overview's own sections and charts are drawn below the list of report kinds.
        overview.value?.let { report -> item { PartnerReportContents(report) } }
    }
}

@Composable
fun PartnerReportScreen(model: AppModel, page: Page) {
    // A missing or unknown kind falls back to the first entry, which is the overview.
    val kind = partnerKinds.firstOrNull { it.id == str(page.fields, "kind") } ?: partnerKinds.first()
    val today = remember { LocalDate.now() }
    // optInt yields 0 when the page has no companyID.
    val company = remember { mutableIntStateOf(page.fields.optInt("companyID")) }
    // The default range runs from the first of the current month to today. On the 17th, for
    // example, it covers days 1 to 17. Both values are ISO strings from LocalDate.toString.
    val from = remember { mutableStateOf(today.withDayOfMonth(1).toString()) }
    val to = remember { mutableStateOf(today.toString()) }
    val year = remember { mutableIntStateOf(today.year) }
    val report = remember { mutableStateOf<JSONObject?>(null) }
    // Starts true so the progress bar shows before the first response.
    val loading = remember { mutableStateOf(true) }
    // Any change to kind, company, range or year refetches. The previous report stays on screen
    // until the new one arrives, and a cancelled fetch leaves the loading flag to the new one.
    LaunchedEffect(kind.id, company.intValue, from.value, to.value, year.intValue) {
        loading.value = true
        try {
            // For example, sales_daily sends report, companyID, from and to, while the overview
            // sends only report and companyID.
            var parameters: JSONObject = obj("report" to kind.id, "companyID" to company.intValue)
            if (kind.dates) parameters = merged(parameters, obj("from" to from.value, "to" to to.value))
            if (kind.year) parameters = merged(parameters, obj("year" to year.intValue))
            report.value = model.api.request("app_partner_reports", parameters)
        } catch (error: Exception) { model.report(error) } finally { if (isActive) loading.value = false }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        report.value?.let { loaded -> if (arr(loaded, "companies").size > 1) item {
            Select("Empresa", company.intValue.toString(), arr(loaded, "companies").map { str(it, "id") to str(it, "name") }) { company.intValue = it.toIntOrNull() ?: company.intValue }
        } }
        // Choosing a later "Desde" pushes "Hasta" forward to match. The dates are compared as
        // strings, which orders correctly for the yyyy-MM-dd form.
        if (kind.dates) item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { DateField("Desde", from.value) { from.value = it; if (to.value < it) to.value = it }; DateField("Hasta", to.value) { to.value = it } } }
        // Offers the years from 2015 through the current one, newest first.
        if (kind.year) item { Select("Ano", year.intValue.toString(), (2015..today.year).reversed().map { it.toString() to it.toString() }) { year.intValue = it.toIntOrNull() ?: year.intValue } }
        if (loading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        report.value?.let { loaded -> item { Text(str(loaded, "subtitle"), color = MaterialTheme.colorScheme.onSurfaceVariant) } ; item { PartnerReportContents(loaded) } }
    }
}

@Composable
private fun PartnerReportContents(report: JSONObject) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        for (section in arr(report, "sections")) {
            Text(str(section, "title"), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            for (row in arr(section, "rows")) {
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Column(Modifier.weight(1f)) { Text(str(row, "title")); if (str(row, "detail").isNotBlank()) Text(str(row, "detail"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                    Text(str(row, "value"), fontWeight = FontWeight.SemiBold)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(.5f))
            }
        }
        for (chart in arr(report, "charts")) {
            Text(str(chart, "title"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            val points = arr(chart, "points")
            // Bars are scaled to the largest value, with a floor of 1.0. For values 200 and 50,
            // the bars fill 1.0 and 0.25. If every value is below 1, the divisor stays 1.0, and
            // negative values clamp to an empty bar.
            val maximum = (points.maxOfOrNull { it.optDouble("value") } ?: 1.0).coerceAtLeast(1.0)
            for ((index, point) in points.withIndex()) {
                // Label and series are joined with " · ", and blank parts are dropped.
                Text(listOf(str(point, "label"), str(point, "series")).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.labelSmall)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Bar colours alternate by position, so neighbouring points are told apart.
                    LinearProgressIndicator(progress = { (point.optDouble("value") / maximum).toFloat().coerceIn(0f, 1f) }, Modifier.weight(1f).height(10.dp), color = if (index % 2 == 0) MaterialTheme.colorScheme.secondary else Color(0xFF437CAA))
                    // Only the "COP" unit goes through money; other units show the raw Double
                    // text, for example 3.0.
                    Text(if (str(chart, "unit") == "COP") money(point.optDouble("value")) else point.optDouble("value").toString(), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * A tappable menu row: icon, title and a one-line description under it.
 */
@Composable
private fun FunctionRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The clickable modifier makes the whole row the tap target. The icon has no content
    // description, so the title carries the meaning for accessibility.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    )
}
