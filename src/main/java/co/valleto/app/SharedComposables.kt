package co.valleto.app

import android.app.DatePickerDialog
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/** A tappable row with a leading icon; a disabled row is dimmed and ignores taps. */
@Composable
fun ActionRow(title: String, icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        leadingContent = { Icon(icon, null) },
        modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else .5f).clickable(enabled = enabled, onClick = onClick)
    )
}

/** The same row for callers that name the handler `action`. */
@Composable
fun ActionRow(title: String, icon: ImageVector, action: () -> Unit, enabled: Boolean = true) =
    ActionRow(title, icon, enabled, action)

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
fun KeyValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
    }
}

/** A dropdown over (value, label) pairs; the button shows the label of the current value. */
@Composable
fun Select(label: String, value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton({ open = true }, Modifier.fillMaxWidth()) {
            Text("$label: ${options.firstOrNull { it.first == value }?.second ?: value}", Modifier.weight(1f))
            Icon(Icons.Default.ArrowDropDown, null)
        }
        DropdownMenu(open, { open = false }) {
            options.forEach { (key, text) ->
                DropdownMenuItem({ Text(text) }, { open = false; onChange(key) })
            }
        }
    }
}

/** A confirmation dialog; confirming closes it (through onDismiss) before running onConfirm. */
@Composable
fun Confirm(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onDismiss(); onConfirm() }) { Text("Confirmar") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } },
        title = { Text(title) },
        text = { Text(text) }
    )
}

/**
 * A centred message for an empty list. With scroll it may be dragged (for pull to refresh) where
 * its parent bounds the height; inside a lazy list it stays still.
 */
@Composable
fun Empty(text: String, scroll: Boolean = true) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val modifier = if (scroll && constraints.hasBoundedHeight) Modifier.verticalScroll(rememberScrollState()) else Modifier
        Column(modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
    }
}

/** A date as "yyyy-MM-dd"; a value that does not parse opens the picker on today. */
@Composable
fun DateField(label: String, value: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    OutlinedButton(onClick = {
        val date = runCatching { LocalDate.parse(value.take(10)) }.getOrElse { LocalDate.parse(today()) }
        DatePickerDialog(context, { _, y, m, d -> onChange(LocalDate.of(y, m + 1, d).toString()) }, date.year, date.monthValue - 1, date.dayOfMonth).show()
    }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Event, null); Text(" $label: $value") }
}

/** A status label, in the error colour when it reads as deleted, cancelled or inactive. */
@Composable
fun StatusText(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = if (statusIsInactive(text)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
}

@Composable
fun ErrorBanner(text: String, onDismiss: (() -> Unit)? = null) {
    Card(Modifier.fillMaxWidth().padding(8.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f).padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
            if (onDismiss != null) IconButton(onDismiss) { Icon(Icons.Default.Close, "Cerrar") }
        }
    }
}

/** A round avatar: the initials of title until the image at url has loaded (none if it fails). */
@Composable
fun RemoteAvatar(url: String, title: String, online: Boolean = false) {
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(url) {
        if (url.isNotBlank()) bitmap = remoteBitmap(url)
    }
    Box(Modifier.size(40.dp)) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), Alignment.Center) {
            val image = bitmap
            if (image != null) Image(image.asImageBitmap(), title, Modifier.size(40.dp), contentScale = ContentScale.Crop)
            else Text(title.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }, color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.SemiBold)
        }
        if (online) Box(Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape).background(Color(0xFF238347)).border(2.dp, MaterialTheme.colorScheme.surface, CircleShape))
    }
}

/** A filled circle in the branch colour ("#RRGGBB"); size is in dp. */
@Composable
fun BranchCircle(colorHex: String, size: Int) {
    val color = runCatching { Color(android.graphics.Color.parseColor(colorHex)) }.getOrDefault(Color.Gray)
    Box(Modifier.size(size.dp).clip(CircleShape).background(color))
}
