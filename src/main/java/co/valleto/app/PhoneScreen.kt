/*
 * Renders a softphone screen that shows registration status, switches between a keypad and a
 * polled list of online extensions, and dials, answers or controls a call. All call state is read
 * from and written to the PhoneStore, so the layout recomposes as its properties change. The
 * AppModel supplies the directory request, error reporting and page navigation. Dialing and
 * answering go through call(), which asks for microphone permission first; the permission callback
 * then repeats the pending action, using incomingCall to know which one it was.
 */
package co.valleto.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Each branch below is chosen from PhoneStore flags: call, incoming, connected, waking and
 * pending.
 */
@Composable
fun PhoneScreen(model: AppModel, phone: PhoneStore) {
    val context = LocalContext.current
    // False shows the keypad and true shows the online list; the value is also the key of the
    // polling effect below.
    var directoryMode by remember { mutableStateOf(false) }
    // Keeps the last successful fetch, so a failed request leaves the previous list on screen.
    var directory by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The permission callback only receives the grant result, so this remembers whether the
    // request was made to answer or to dial.
    var incomingCall by remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Repeats the action that was waiting on the microphone grant.
            if (incomingCall) phone.answer() else phone.dial()
        } else {
            // A denial surfaces through the error banner instead of starting the call.
            phone.error = "El microfono es necesario para hablar."
        }
    }
    // On a grant, the headset action is run again; a denial does nothing.
    val headsetPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) phone.bluetooth()
    }
    // The result is ignored; the notification button's visibility comes from checkSelfPermission
    // on the next recomposition.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // A change of directoryMode cancels the running loop and restarts the effect, and the guard
    // ends it at once when the keypad is chosen.
    LaunchedEffect(directoryMode) {
        if (!directoryMode) return@LaunchedEffect
        while (true) {
            // A failure is reported and the loop goes on to the next cycle.
            try { directory = model.api.request("softphone_directory").arr("users") } catch (error: Exception) { model.report(error) }
            // Refreshes every 15 seconds; delay is also the point where cancellation stops the
            // loop.
            delay(15_000)
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot is green only while registered and uses the error colour otherwise.
            Icon(Icons.Default.Circle, null, Modifier.size(12.dp), tint = if (phone.registered) Color(0xFF238347) else MaterialTheme.colorScheme.error)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(phone.status, style = MaterialTheme.typography.titleMedium)
                Text("Extension ${phone.account?.extension ?: "-"}", style = MaterialTheme.typography.bodySmall)
            }
            // Reconnecting is disabled while a call is active.
            IconButton(phone::retry, enabled = !phone.call, content = PhoneScreenSingletons.reconnectIcon)
        }
        if (!phone.call) Text("Recepcion: notificaciones activas", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // Dismissing the banner clears the error.
        phone.error?.let { ErrorBanner(it) { phone.error = null } }
        if (phone.call || phone.waking) Text(phone.peer, style = MaterialTheme.typography.headlineMedium)
        if (phone.call) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // Mute and hold need a connected call; speaker is enabled for an outgoing call
                // before it connects, but for an incoming one only after answering.
                PhoneControl("Silencio", Icons.Default.MicOff, phone.muted, phone.connected, phone::mute)
                PhoneControl("Espera", Icons.Default.Pause, phone.held, phone.connected, phone::hold)
                PhoneControl("Altavoz", Icons.Default.VolumeUp, phone.speaker, !phone.incoming || phone.connected, phone::speaker)
            }
            TextButton({
                // From Android 12, BLUETOOTH_CONNECT is a runtime permission, so it is requested
                // when missing before calling bluetooth().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    headsetPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
                } else phone.bluetooth()
            }, enabled = !phone.incoming || phone.connected, content = PhoneScreenSingletons.headsetButtonContent)
        } else {
            // Index 1 ("En linea") sets directory mode and index 0 returns to the keypad.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                listOf("Teclado", "En linea").forEachIndexed { index, label ->
                    SegmentedButton(directoryMode == (index == 1), { directoryMode = index == 1 }, SegmentedButtonDefaults.itemShape(index, 2)) { Text(label) }
                }
            }
            TextButton({ model.push(Page("extension_directory", "Directorio de extensiones")) }) { Text("Directorio de extensiones") }
        }

        // During a call the directory is hidden, so the else branch shows the call controls.
        if (directoryMode && !phone.call) {
            if (directory.isEmpty()) Text("No hay extensiones disponibles.")
            directory.forEach { user ->
                val extension = user.str("extension")
                ListItem(
                    headlineContent = { Text(user.str("name").ifBlank { user.str("title") }) },
                    supportingContent = { Text("$extension \u00b7 ${user.str("status")}") },
                    trailingContent = { IconButton({ phone.number = extension; directoryMode = false }, enabled = extension.matches(Regex("[0-9]{3}"))) { Icon(Icons.Default.Call, "Llamar a $extension") } }
                )
            }
        } else {
            if (!phone.call) {
                // Shown only when the account has lines. Options are keyed by id.toString(), so
                // toInt() reads the chosen id back.
                phone.account?.lines?.takeIf { it.isNotEmpty() }?.let { lines -> Select("Linea", phone.branch.toString(), lines.map { it.id.toString() to it.name }) { phone.branch = it.toInt() } }
                // Input is capped at 20 characters, and backspace on an empty number leaves it
                // empty.
                OutlinedTextField(phone.number, { phone.number = it.take(20) }, modifier = Modifier.fillMaxWidth(), label = PhoneScreenSingletons.numberLabel, trailingIcon = { IconButton({ phone.number = phone.number.dropLast(1) }, content = PhoneScreenSingletons.backspaceIcon) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            }
            // The keypad is hidden while waking and while an incoming call is unanswered. Keys
            // work when idle or once connected.
            if (!phone.waking && (!phone.incoming || phone.connected)) listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("*", "0", "#")).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { row.forEach { digit -> FilledTonalButton({ phone.digit(digit) }, modifier = Modifier.weight(1f).height(50.dp), enabled = !phone.call || phone.connected) { Text(digit, style = MaterialTheme.typography.titleLarge) } } }
            }
            // Shown when idle or while an incoming call is ringing. It stays disabled until
            // registered and while a request is pending.
            if (!phone.call || (phone.incoming && !phone.connected)) Button({ call(context, phone, permission, { incomingCall = it }, phone.incoming) }, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = phone.registered && !phone.pending, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF218344))) {
                if (phone.pending) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White) else Icon(Icons.Default.Call, null)
                Text(if (phone.waking) " Conectando llamada" else if (phone.incoming) " Contestar" else " Llamar")
            }
            // Declines a call that is still being woken up.
            if (phone.waking) Button(phone::rejectWake, modifier = Modifier.fillMaxWidth().height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error), content = PhoneScreenSingletons.rejectButtonContent)
            // For an unanswered incoming call the same hangup action is labelled as rejecting.
            if (phone.call) Button(phone::hangup, modifier = Modifier.fillMaxWidth().height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Icon(Icons.Default.CallEnd, null); Text(if (phone.incoming && !phone.connected) " Rechazar" else " Colgar") }
        }

        // From Android 13, POST_NOTIFICATIONS must be granted at runtime, so this button appears
        // only while it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            TextButton({ notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }, content = PhoneScreenSingletons.ongoingCallPermissionButtonContent)
        }
    }
}

/**
 * Toggle button with a caption. The new checked value is discarded, and action is expected to flip
 * the state that selected reflects.
 */
@Composable
private fun PhoneControl(label: String, icon: ImageVector, selected: Boolean, enabled: Boolean, action: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconToggleButton(selected, { action() }, enabled = enabled) { Icon(icon, label) }
        Text(label, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * setIncoming runs before the check so the permission callback repeats the right action. When the
 * microphone is already granted, the call starts at once without a prompt.
 */
private fun call(context: Context, phone: PhoneStore, permission: ManagedActivityResultLauncher<String, Boolean>, setIncoming: (Boolean) -> Unit, incoming: Boolean) {
    setIncoming(incoming)
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        if (incoming) phone.answer() else phone.dial()
    } else permission.launch(Manifest.permission.RECORD_AUDIO)
}
