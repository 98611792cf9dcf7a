package co.valleto.app

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import org.json.JSONObject

/**
 * The Interno tab: the threads from internal_inbox, then the contacts, PDS colleagues and interns
 * first; a contact's row opens (or starts) the chat with them.
 */
@Composable
fun InternalInboxScreen(model: AppModel) {
    LaunchedEffect(Unit) { model.refresh() }
    val threads = model.internal
    val (peers, others) = model.contacts.partition { it.optBoolean("peer") }
    LazyColumn {
        items(
            threads.size,
            key = InboxConversationKey({ (it as Conversation).id }, threads),
            contentType = InboxConversationContentType(InboxNullContentType, threads),
        ) { index -> InboxConversationItem(index, threads, model, true) }
        if (peers.isNotEmpty()) item(content = peersHeader)
        items(
            peers.size,
            key = InboxContactKey({ "contact:" + (it as JSONObject).optInt("id") }, peers),
            contentType = InboxContactContentType(InboxContactNullContentType, peers),
        ) { index -> InboxContactItem(index, peers, model) }
        if (others.isNotEmpty()) item(content = othersHeader)
        items(
            others.size,
            key = InboxItemKeyAt({ "contact:" + it.optInt("id") }, others),
            contentType = InboxItemTypeAt({ null }, others),
        ) { index -> InboxOtherContactItem(index, others, model) }
    }
}
