package co.valleto.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * An open chat, WhatsApp or internal: its messages and info, loaded on opening and refreshed every
 * 10 s, "Mensajes anteriores", the reply-route notice, and the composer (hidden in a read-only
 * chat) with its per-chat draft, quote and picked attachment.
 */
@Composable
fun ChatScreen(model: AppModel, chat: Conversation) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // The chat's loads and the list's scroll resume on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val identity = remember(chat.id) { model.api.token.orEmpty() }
    val messages = remember(chat.id) { mutableStateOf<List<Message>>(emptyList()) }
    val afterWA = remember(chat.id) { mutableIntStateOf(0) }
    val afterIG = remember(chat.id) { mutableIntStateOf(0) }
    val loading = remember(chat.id) { mutableStateOf(false) }
    val scopeRevision = remember(chat.id) { mutableStateOf<String?>(null) }
    val hasMore = remember(chat.id) { mutableStateOf(false) }
    val chatInfo = remember(chat.id) { mutableStateOf<ChatInfo?>(null) }
    val quote = remember(chat.id) { mutableStateOf<Message?>(null) }
    val text = remember(chat.id) { mutableStateOf(model.drafts[chat.id].orEmpty()) }
    val attachment = remember(chat.id) { mutableStateOf<Pair<ByteArray, String>?>(null) }
    val preparingAttachment = remember(chat.id) { mutableStateOf(false) }
    val lock = remember(chat.id) { Mutex() }
    val customerPanel = remember(chat.id) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val info = chatInfo.value ?: chat
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadPickedAttachment(model, identity, preparingAttachment, context, uri, attachment) }
    }
    LaunchedEffect(chat.id) {
        try {
            withContext(Dispatchers.Main) {
                fetchMessages(lock, chat, model, identity, listState, scope, lifecycle, loading, scopeRevision, messages, afterWA, afterIG, chatInfo, quote, hasMore)
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) { model.report(error) }
        while (true) {
            delay(10_000)
            // A refresh keeps the quote being written; it skips a turn while another chat action holds the lock.
            if (lock.tryLock()) try {
                withContext(Dispatchers.Main) {
                    chatInfo.value = model.fetchInfo(chat)
                    loadChat(model, chat, identity, messages, afterWA, afterIG, listState, scope, lifecycle, loading, scopeRevision, hasMore)
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) { model.report(error) } finally { lock.unlock() }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChatAvatar(chat.internal, info, model)
            Column(Modifier.weight(1f)) {
                Text(info.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                if (!chat.internal) Text("${channelLabel(model.currentChannel())} · ${info.branchName}", style = MaterialTheme.typography.bodySmall)
            }
            // The chat's business tools (customer panel, unified content) take their place here, before "Archivar".
            if (!chat.internal) IconButton({ customerPanel.value = !customerPanel.value }, Modifier.semantics { contentDescription = "Panel del cliente" },
                content = CustomerDrawerComposables.customerPanelIconLambda)
            if (!chat.internal) IconButton({ model.runTask { archiveChat(chat, model, messages, scopeRevision, afterWA, afterIG) } }, enabled = !model.busy, content = archiveIcon)
        }
        // The tools row: quick replies and plans (on Instagram, the unified content in their place), gift motifs and availability.
        if (!chat.internal) Row(Modifier.padding(horizontal = 4.dp)) {
            val instagram = model.currentChannel() == "instagram"
            TextButton({ model.push(if (instagram) Page("unified_content", "Respuestas y planes") else Page("quick", "Respuestas rapidas")) },
                content = CustomerDrawerComposables.repliesLabelLambda)
            if (!instagram) TextButton({ model.push(Page("plans", "Planes")) }, content = CustomerDrawerComposables.plansLabelLambda)
            TextButton({ model.push(Page("gift_motifs", "Motivos de bono")) }) {
                Icon(Icons.Default.CardGiftcard, null, Modifier.size(18.dp)); Text("Motivos", style = MaterialTheme.typography.labelMedium)
            }
            TextButton({ model.push(Page("availability", "Disponibilidad")) }, content = CustomerDrawerComposables.availabilityLabelLambda)
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        model.pendingReplyRoutes[chat.id]?.let { route ->
            Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("El cliente ahora escribe por ${channelLabel(route.str("channel"))} (${route.str("number")}).", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton({ model.acceptReplyRoute(chat) }) { Text("Usar ${channelLabel(route.str("channel"))}") }
                }
            }
        }
        // The rows and their count come from one list, so a list that changes before the next layout can't be indexed past its end.
        val shown = messages.value
        val row = ChatMessageItem(shown, chat, model, model.currentChannel() == "instagram", quote, lock, loading, scopeRevision, messages, afterWA, afterIG, identity,
            chatInfo, hasMore, listState, scope, lifecycle)
        if (customerPanel.value) CustomerDrawer(model, Modifier.weight(1f)) { customerPanel.value = false }
        else LazyColumn(Modifier.weight(1f), listState, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (hasMore.value) item {
                TextButton({
                    model.runTask {
                        lock.withLock {
                            val value = model.api.request(if (chat.internal) "internal_messages" else "messages", chat.fields().put("beforeID", messages.value.firstOrNull()?.id ?: 0L))
                            if (model.api.token == identity) {
                                messages.value = mergeMessages(value.arr("messages").map { Message(it) }, messages.value)
                                hasMore.value = value.optBoolean("hasMore")
                            }
                        }
                    }
                }, Modifier.fillMaxWidth(), enabled = !model.busy, content = previousMessagesButtonText)
            }
            items(shown.size, key = { shown[it].id }) { index -> with(row) { invoke(index) } }
        }
        if (!info.readOnly && !customerPanel.value) Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            quote.value?.let { quoted ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Respondiendo a: ${quoted.summary}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    IconButton({ quote.value = null }, content = removeReplyIcon)
                }
            }
            attachment.value?.let { picked ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(picked.second, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    IconButton({ attachment.value = null }, content = removeAttachmentIcon)
                }
            }
            if (preparingAttachment.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AssistChip({ pick.launch("image/*") }, label = photosText, leadingIcon = photoIcon, enabled = !preparingAttachment.value)
                AssistChip({ pick.launch("*/*") }, label = filesText, leadingIcon = folderIcon, enabled = !preparingAttachment.value)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text.value, { text.value = it; model.drafts[chat.id] = it }, Modifier.weight(1f), label = messageText, maxLines = 4)
                IconButton({
                    model.runTask {
                        sendChatMessage(chat, model, text, quote, attachment, lock, identity, listState, scope, lifecycle, loading, scopeRevision, messages,
                            afterWA, afterIG, chatInfo, hasMore)
                    }
                }, enabled = !model.busy && !preparingAttachment.value && (text.value.isNotBlank() || attachment.value != null), content = sendIcon)
            }
        }
    }
}
