package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.delay
import org.json.JSONObject
import co.valleto.app.ComposableSingletonsProviderPortal as Labels

/**
 * The provider's services (provider_status): start, detail and finish. The running service shows
 * a full-screen timer that keeps the screen on until "Volver"; page.fields' assignmentID (from a
 * notification) opens that service's detail.
 */
@Composable
fun ProviderServicesScreen(model: AppModel, page: Page) {
    val status = remember { mutableStateOf<JSONObject?>(null) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(page) {
        try {
            status.value = model.api.request("provider_status")
            detail.value = arr(status.value, "assignments").firstOrNull { it.optInt("id") == page.fields.optInt("assignmentID") }
        } catch (error: Exception) { model.report(error) }
    }
    val services = arr(status.value, "assignments")
    val started = services.firstOrNull { it.str("startedAt").isNotBlank() && it.str("lifecycleState", it.str("state")) !in setOf("finished", "completed") } ?: JSONObject()
    var hidden by remember { mutableStateOf(0) }
    if (started.has("id") && hidden != started.optInt("id")) {
        val view = LocalView.current
        DisposableEffect(started.optInt("id")) {
            val previous = view.keepScreenOn
            view.keepScreenOn = true
            @Suppress("DEPRECATION") val insets = ViewCompat.getWindowInsetsController(view)
            insets?.hide(WindowInsetsCompat.Type.systemBars())
            ProviderTimerFullscreenDisposable(view, previous, insets)
        }
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(started.optInt("id")) { while (true) { delay(1_000); now = System.currentTimeMillis() } }
        val start = runCatching { LocalDateTime.parse(started.str("startedAt").trim().replace(' ', 'T').take(19)) }.getOrNull()
        val ends = start?.plusMinutes(started.optLong("durationMinutes"))?.atZone(ZoneId.of("America/Bogota"))?.toInstant()?.toEpochMilli() ?: now
        val left = (ends - now).coerceAtLeast(0) / 1000
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(started.str("service").ifBlank { "Servicio #${started.optInt("id")}" }, style = MaterialTheme.typography.titleLarge)
            Text(if (left > 0) "%02d:%02d".format(left / 60, left % 60) else "Tiempo cumplido", fontSize = 56.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ hidden = started.optInt("id") }, content = Labels.backButtonContent)
                Button(remember(started) { ProviderServiceFinish(started, detail) }, enabled = !model.busy, content = Labels.finishButtonContent)
            }
        }
    } else {
        val items: List<Any?> = services
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(content = Labels.servicesTitle)
            items(
                services.size,
                key = ProviderServicesKeyFunction({ (it as JSONObject).optInt("id") }, items),
                contentType = ProviderServicesContentTypeFunction(ProviderServicesNoContentType, items),
            ) { ProviderServicesItem(services, model, started, detail, status)(this, it) }
        }
    }
    detail.value?.let { row ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            title = { Text(row.str("service").ifBlank { "Servicio #${row.optInt("id")}" }) },
            text = {
                Column {
                    KeyValue("Cliente", row.str("clientName"))
                    KeyValue("Sede", row.str("branchName"))
                    KeyValue("Hora", row.str("startsAt").replace('T', ' ').take(16))
                    KeyValue("Duracion", "${row.optInt("durationMinutes")} min")
                    KeyValue("Iniciado", row.str("startedAt").take(16))
                }
            },
            confirmButton = {
                if (row.optBoolean("finish")) Button(
                    { model.runTask { finishProviderService(model, row, status, detail) } },
                    enabled = !model.busy, content = Labels.finishDialogButtonContent
                )
            },
            dismissButton = { TextButton({ detail.value = null }, content = Labels.closeDialogButtonContent) },
        )
    }
}
