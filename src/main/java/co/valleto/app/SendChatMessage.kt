/*
 * Sends the composer's trimmed text for one conversation, with an optional quoted reply and an
 * optional attachment, then clears the composer and reloads the messages. The body and the action
 * name depend on two things: whether the chat is internal and whether a file is attached. Internal
 * chats go through the API's mutate, and the rest go through mutateOutboundBusiness. Composer
 * state is cleared only after that call returns, so a send that throws leaves the text, quote and
 * attachment in place.
 */
package co.valleto.app

import android.util.Base64
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

suspend fun sendChatMessage(
    chat: Conversation,
    model: AppModel,
    text: MutableState<String>,
    quote: MutableState<Message?>,
    attachment: MutableState<Pair<ByteArray, String>?>,
    lock: Mutex,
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
    hasMore: MutableState<Boolean>,
) {
                            val message = text.value.trim()
                            val quoted = quote.value
                            // replyID is 0 when no message is quoted. A business chat's branch and number come from
                            // businessFields, so the accepted reply route's number is the one sent.
                            val body = (if (chat.internal) chat.fields() else obj()).merged(
                                obj(
                                    "text" to message,
                                    "replyID" to (quoted?.id ?: 0L),
                                ),
                            )
                            // The file goes inline as Base64 with no line breaks, alongside its
                            // file name.
                            val picked = attachment.value
                            if (picked != null) {
                                body.put("data", Base64.encodeToString(picked.first, Base64.NO_WRAP))
                                body.put("fileName", picked.second)
                            }
                            // An internal chat uses internal_upload with a file and internal_send
                            // without one. Any other chat uses message_upload with a file and send
                            // without one.
                            val action = if (chat.internal) {
                                if (attachment.value != null) "internal_upload" else "internal_send"
                            } else if (attachment.value != null) {
                                "message_upload"
                            } else {
                                "send"
                            }
                            val sent = if (chat.internal) {
                                model.api.mutate(action, body)
                            } else {
                                model.mutateOutboundBusiness(action, body)
                            }
                            // The stored draft for this chat id is dropped along with the text,
                            // quote and attachment.
                            text.value = ""
                            model.drafts.remove(chat.id)
                            quote.value = null
                            attachment.value = null
                            // An empty scheduledAt counts as no schedule. A non-empty value is
                            // shown to the user as a scheduled-send notice.
                            val scheduledAt = sent.str("scheduledAt").ifEmpty { null }
                            if (scheduledAt != null) {
                                model.notice = "Envio programado para $scheduledAt"
                            }
                            // The messages are reloaded with the same lock, list, paging and scope
                            // state the screen holds, and the now-cleared quote state is passed
                            // along too.
                            fetchMessages(
                                lock,
                                chat,
                                model,
                                identity,
                                list,
                                scope,
                                lifecycle,
                                loading,
                                scopeRevision,
                                messages,
                                afterWA,
                                afterIG,
                                chatInfo,
                                quote,
                                hasMore,
                            )
}
