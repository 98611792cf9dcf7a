package co.valleto.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reloads the chat under the chat's lock: its info first, then its messages, and drops the quote
 * last, the same steps an acknowledgement takes. The caller must not hold lock.
 */
suspend fun fetchMessages(
    lock: Mutex,
    chat: Conversation,
    model: AppModel,
    identity: String,
    list: LazyListState,
    scope: CoroutineScope,
    lifecycle: LifecycleOwner,
    loading: MutableState<Boolean>,
    scopeRevision: MutableState<String?>,
    messages: MutableState<List<Message>>,
    afterWA: MutableIntState,
    afterIG: MutableIntState,
    chatInfo: MutableState<Conversation?>,
    quote: MutableState<Message?>,
    hasMore: MutableState<Boolean>,
) = lock.withLock {
    chatInfo.value = model.fetchInfo(chat)
    loadChat(model, chat, identity, messages, afterWA, afterIG, list, scope, lifecycle, loading, scopeRevision, hasMore)
    quote.value = null
}
