/*
 * Shows one attachment row for a chat message. Audio messages go to InlineAudioPlayer; any other
 * message gets an icon, its file name and action buttons. Three per-message holders are kept here:
 * the downloaded file, a scanned gift code and whether the full-screen viewer is open. The file
 * holder is passed to the opener, loader and QR scanner, and the code holder goes to the scanner.
 * Every action runs through model.runTask, and each one is disabled while model.busy is set.
 */
package co.valleto.app

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A chat message's attachment. Audio plays in place; other files show their name (an image's
 * shows it full screen) with buttons to open them, save them and, outside internal chats, look for a gift QR in them, whose gift then
 * shows below. The downloaded file is kept for the message, so saving or scanning after opening
 * does not fetch it again.
 */
@Composable
fun MessageAttachment(model: AppModel, chat: Conversation, message: Message) {
    if (message.audio) {
        InlineAudioPlayer(model, chat, message)
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on message.id, so all three holders start empty again when this call site shows a
    // different message.
    val file = remember(message.id) { mutableStateOf<File?>(null) }
    val code = remember(message.id) { mutableStateOf<String?>(null) }
    val viewing = remember(message.id) { mutableStateOf(false) }
    // The user picks where to save, and uri is null on cancel. The callback reads file.value when
    // the result arrives, so it uses whatever file is held at that moment. Nothing is written if
    // no file is held.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val downloaded = file.value
        // Copying the file is I/O, so it runs on Dispatchers.IO rather than the main thread.
        if (uri != null && downloaded != null) scope.launch(Dispatchers.IO) { AttachmentSaver(context, uri, downloaded, model).save() }
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(if (message.image) Icons.Default.Image else Icons.Default.AttachFile, null)
            // An image's name opens it full screen.
            Text(message.fileName, Modifier.weight(1f, fill = false).clickable(enabled = message.image && !model.busy) {
                // The file is fetched only on the first tap. Later taps reuse the held file and
                // just set viewing again.
                model.runTask { if (file.value == null) file.value = MediaFiles.attachment(context, model, chat, message); viewing.value = true }
            }.padding(horizontal = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            IconButton({ model.runTask { openMessageAttachment(context, model, chat, message, file) } }, enabled = !model.busy, content = openFileIcon)
            IconButton({ model.runTask { AttachmentFileLoader(context, model, chat, message, save, file).load() } }, enabled = !model.busy, content = downloadFileIcon)
            // For internal chats the scan button is left out entirely, not shown disabled.
            if (!chat.internal) IconButton({ model.runTask { AttachmentQrScanner(context, model, chat, message, file, code).scan() } }, enabled = !model.busy, content = receivedVoucherIcon)
        }
        // Shown only after a scan has stored a code in the code holder.
        code.value?.let { InlineGift(model, it) }
    }
    // The viewer needs both the flag and a held file. Closing clears only the flag, so the file
    // stays for the other buttons.
    if (viewing.value) file.value?.let { FullScreenImage(it, message.fileName) { viewing.value = false } }
}

@Composable
private fun FullScreenImage(file: File, title: String, onClose: () -> Unit) {
    // Decoded once per file. If decodeFile returns null for an unreadable image, the dialog shows
    // only the close button on black.
    val bitmap = remember(file) { BitmapFactory.decodeFile(file.path) }
    // Setting usePlatformDefaultWidth to false lets the dialog cover the whole screen. Dismissing
    // it with back also calls onClose.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            bitmap?.let { Image(it.asImageBitmap(), title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            IconButton(onClose, Modifier.align(Alignment.TopEnd), content = closeIcon)
        }
    }
}
