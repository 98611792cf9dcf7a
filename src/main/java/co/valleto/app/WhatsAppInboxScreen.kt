package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException

/**
 * The WhatsApp tab: the chats of the Activos / Archivados filter, and a search (chat_search) by
 * name or phone in one branch whose results replace the list until "Cerrar".
 */
@Composable
fun WhatsAppInboxScreen(model: AppModel) {
    val type = remember { mutableStateOf("name") }
    val search = remember { mutableStateOf("") }
    val branch = remember { mutableStateOf(model.branches.firstOrNull()?.optInt("id")?.toString() ?: "0") }
    val results = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val searched = remember { mutableStateOf(false) }
    LaunchedEffect(model.inboxFilter) {
        try { model.refreshWhatsApp() } catch (error: CancellationException) { throw error } catch (error: Exception) { model.report(error) }
    }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = if (model.inboxFilter == "archived") 1 else 0) {
            Tab(model.inboxFilter != "archived", { model.inboxFilter = "active" }, text = activeTab)
            Tab(model.inboxFilter == "archived", { model.inboxFilter = "archived" }, text = archivedTab)
        }
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(search.value, { search.value = it }, Modifier.weight(1f), label = searchText, leadingIcon = searchIcon, singleLine = true)
            Button({ model.runTask { loadChatSearchResults(model, type, search, branch, results); searched.value = true } },
                enabled = !model.busy && search.value.isNotBlank(), content = chatSearchButtonContent)
        }
        if (search.value.isNotBlank() || searched.value) {
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) { Select("Por", type.value, listOf("name" to "Nombre", "phone" to "Telefono")) { type.value = it } }
                Box(Modifier.weight(1f)) { Select("Sede", branch.value, model.branches.map { it.optInt("id").toString() to it.str("name") }) { branch.value = it } }
                if (searched.value) TextButton({ searched.value = false; results.value = emptyList(); search.value = "" }, content = closeButtonText)
            }
        }
        val conversations = if (searched.value) results.value else model.whatsapp
        LazyColumn(Modifier.weight(1f)) {
            if (conversations.isEmpty()) item(content = emptyConversations)
            items(
                conversations.size,
                key = InboxConversationKey({ (it as Conversation).id }, conversations),
                contentType = InboxConversationContentType(InboxNullContentType, conversations),
            ) { index -> InboxConversationItem(index, conversations, model, false) }
        }
    }
}
