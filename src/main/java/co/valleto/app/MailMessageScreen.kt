package co.valleto.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject
import co.valleto.app.ComposableSingletonsMailScreens as Labels

/**
 * Page "mail_message" (fields accountID, folder, folderRole, uid): the mail read with mail_message,
 * its star, mark unread and delete (mail_action), reply, reply all and forward (Page
 * "mail_compose"), its images once asked for and its attachments.
 */
@Composable
fun MailMessageScreen(model: AppModel, page: Page) {
    val accountID = page.fields.optInt("accountID")
    val folder = str(page.fields, "folder")
    val uid = page.fields.optInt("uid")
    // The mail as read, in one state: empty until it is there.
    val message = remember(page) { mutableStateOf(JSONObject()) }
    var menu by remember { mutableStateOf(false) }
    var showImages by remember(page) { mutableStateOf(false) }
    LaunchedEffect(page) {
        try {
            message.value = child(model.api.request("mail_message", obj("accountID" to accountID, "folder" to folder, "uid" to uid)), "message")
        } catch (error: CancellationException) { throw error } catch (error: Exception) { model.report(error) }
    }
    val mail = message.value
    fun operate(operation: String) = model.runTask {
        model.api.mutate("mail_action", obj("accountID" to accountID, "folder" to folder, "uid" to uid, "operation" to operation))
        model.back()
    }
    // Reply goes to the sender, reply all also to the other recipients and CC (not the account's
    // own address); forward to no one.
    fun answer(mode: String, title: String) {
        val sender = str(child(mail, "from"), "email")
        val others = { key: String -> strings(mail, key).filter { it != str(page.fields, "email") } }
        model.push(Page("mail_compose", title, merged(page.fields, obj(
            "mode" to mode,
            "to" to if (mode == "forward") "" else (listOf(sender) + if (mode == "replyAll") others("recipients") else emptyList()).joinToString(", "),
            "cc" to if (mode == "replyAll") others("cc").joinToString(", ") else "",
            "subject" to (if (mode == "forward") "RV: " else "RE: ") + str(mail, "subject"),
            "text" to "\n\n--- $sender, ${str(mail, "date")}:\n${str(mail, "text")}"
        ))))
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (mail.length() == 0) item(content = Labels.progressItem)
        else {
            item {
                Text(str(mail, "subject").ifBlank { "Sin asunto" }, style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(str(child(mail, "from"), "name").ifBlank { str(child(mail, "from"), "email") }, fontWeight = FontWeight.SemiBold)
                        Text("Para: ${strings(mail, "recipients").joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                        if (strings(mail, "cc").isNotEmpty()) Text("CC: ${strings(mail, "cc").joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                        Text(str(mail, "date"), style = MaterialTheme.typography.labelSmall)
                    }
                    IconButton({ model.runTask { toggleMailFlag(model, accountID, folder, uid, mail, message) } },
                        Modifier.semantics { contentDescription = if (mail.optBoolean("flagged")) "Quitar destacado" else "Destacar" },
                        colors = IconButtonDefaults.iconButtonColors(contentColor = if (mail.optBoolean("flagged")) Color(0xFFF9A825) else MaterialTheme.colorScheme.onSurfaceVariant),
                        content = Labels.starIcon)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ answer("reply", "Responder") }, content = Labels.replyIcon)
                    IconButton({ answer("replyAll", "Responder a todos") }, content = Labels.replyAllIcon)
                    IconButton({ answer("forward", "Reenviar") }, content = Labels.forwardIcon)
                    Spacer(Modifier.weight(1f))
                    Box {
                        IconButton({ menu = true }, content = Labels.moreVertIcon)
                        DropdownMenu(menu, { menu = false }) {
                            DropdownMenuItem(text = Labels.markUnreadText, onClick = { menu = false; operate("unseen") }, leadingIcon = Labels.markUnreadIcon)
                            DropdownMenuItem(text = Labels.deleteText, onClick = { menu = false; operate("delete") }, leadingIcon = Labels.deleteIcon)
                        }
                    }
                }
                HorizontalDivider()
                Text(str(mail, "text"))
            }
            // Remote images load only once asked for.
            val images = strings(mail, "images")
            if (images.isNotEmpty() && !showImages) item { OutlinedButton({ showImages = true }, content = Labels.showImagesButtonContent) }
            if (showImages) items(images) { url ->
                var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
                LaunchedEffect(url) { bitmap = remoteBitmap(url) }
                bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth()) }
            }
            val attachments = arr(mail, "attachments")
            if (attachments.isNotEmpty()) item(content = Labels.attachmentsSection)
            items(attachments) { file ->
                ListItem(
                    headlineContent = { Text(str(file, "name")) }, supportingContent = { Text("${(file.optLong("size") + 1023) / 1024} KB") },
                    leadingContent = { Icon(Icons.Default.AttachFile, null) }
                )
            }
        }
    }
}
