package co.valleto.app

import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import co.valleto.app.ComposableSingletonsMailScreens as Labels

/**
 * Page "mail_compose": a new mail, or a reply, reply all or forward (fields mode, uid, to, cc,
 * subject, text), with picked documents or photos that can be removed, sent with mail_send.
 */
@Composable
fun MailComposeScreen(model: AppModel, page: Page) {
    var to by remember(page) { mutableStateOf(str(page.fields, "to")) }
    var cc by remember(page) { mutableStateOf(str(page.fields, "cc")) }
    var bcc by remember(page) { mutableStateOf("") }
    var subject by remember(page) { mutableStateOf(str(page.fields, "subject")) }
    var text by remember(page) { mutableStateOf(str(page.fields, "text")) }
    var attachments by remember(page) { mutableStateOf(listOf<OutgoingMailAttachment>()) }
    var preparing by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A picked file is read within the 8 MB limit of readPickedFile.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            preparing = true
            try {
                val (bytes, name) = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
                attachments = attachments + OutgoingMailAttachment(name, context.contentResolver.getType(uri) ?: "application/octet-stream", bytes)
            } catch (error: CancellationException) { throw error } catch (error: Exception) { model.report(error) } finally { preparing = false }
        }
    }
    fun addresses(value: String) = value.split(',', ';').map(String::trim).filter(String::isNotEmpty)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { OutlinedTextField(to, { to = it }, Modifier.fillMaxWidth(), label = Labels.toLabel, singleLine = true) }
        item { OutlinedTextField(cc, { cc = it }, Modifier.fillMaxWidth(), label = Labels.ccLabel, singleLine = true) }
        item { OutlinedTextField(bcc, { bcc = it }, Modifier.fillMaxWidth(), label = Labels.bccLabel, singleLine = true) }
        item { OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = Labels.subjectLabel, singleLine = true) }
        item { OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = Labels.messageLabel, minLines = 6) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ picker.launch(arrayOf("*/*")) }, enabled = !preparing, content = Labels.documentButtonContent)
                OutlinedButton({ picker.launch(arrayOf("image/*")) }, enabled = !preparing, content = Labels.photoButtonContent)
            }
            if (preparing) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        items(attachments) { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${file.name} (${(file.bytes.size + 1023) / 1024} KB)", Modifier.weight(1f))
                IconButton({ attachments = attachments - file }, content = Labels.removeIcon)
            }
        }
        item {
            Button({
                model.runTask {
                    model.api.mutate("mail_send", obj(
                        "accountID" to page.fields.optInt("accountID"), "folder" to str(page.fields, "folder"), "uid" to page.fields.optInt("uid"),
                        "mode" to str(page.fields, "mode"), "to" to addresses(to), "cc" to addresses(cc), "bcc" to addresses(bcc),
                        "subject" to subject.trim(), "text" to text,
                        "attachments" to attachments.map { obj("name" to it.name, "mime" to it.mime, "data" to Base64.encodeToString(it.bytes, Base64.NO_WRAP)) }
                    ))
                    model.back()
                    model.notice = "Correo enviado."
                }
            }, Modifier.fillMaxWidth(), enabled = !model.busy && !preparing && addresses(to).isNotEmpty(), content = Labels.sendButtonContent)
        }
    }
}
