package co.valleto.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Loads the newest messages of chat. While the server keeps the scope revision held here, only
 * what came after the WA/IG positions is asked for and merged in; a new revision replaces the
 * list and says again whether older messages exist. The server marks them read only while the
 * screen is resumed. A reply that arrives after the session changed (identity is the token the
 * screen opened with) is dropped. When the list grows it scrolls to its last row, the newest message.
 */
suspend fun loadChat(
    model: AppModel,
    chat: Conversation,
    identity: String,
    messages: MutableState<List<Message>>,
    afterWA: MutableIntState,
    afterIG: MutableIntState,
    listState: LazyListState,
    scope: CoroutineScope,
    lifecycle: LifecycleOwner,
    loading: MutableState<Boolean>,
    scopeRevision: MutableState<String?>,
    hasMore: MutableState<Boolean>,
) {
    val fields = chat.fields().put("markRead", lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    scopeRevision.value?.let {
        fields.put("scopeRevision", it)
        fields.put("afterWA", afterWA.intValue)
        fields.put("afterIG", afterIG.intValue)
    }
    loading.value = true
    try {
        val response = model.api.request(if (chat.internal) "internal_messages" else "messages", fields)
        if (model.api.token != identity) return
        val same = scopeRevision.value != null && response.str("scopeRevision") == scopeRevision.value
        val before = messages.value.size
        messages.value = mergeMessages(if (same) messages.value else emptyList(), response.arr("messages").map { Message(it) })
        if (!same) hasMore.value = response.optBoolean("hasMore")
        scopeRevision.value = response.str("scopeRevision").ifBlank { null }
        afterWA.intValue = response.optInt("throughWA")
        afterIG.intValue = response.optInt("throughIG")
        // Once the list has laid out the new rows (and "Mensajes anteriores" above them), it scrolls to its last row.
        val rows = messages.value.size + if (hasMore.value) 1 else 0
        if (messages.value.size > before) scope.launch {
            snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it >= rows }
            listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1)
        }
    } finally {
        loading.value = false
    }
}
