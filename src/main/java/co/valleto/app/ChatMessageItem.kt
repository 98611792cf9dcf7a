/*
 * Renders one chat message as an item of a Compose lazy list, plus the controls that act on it.
 * The class keeps the chat's shared state, and invoke draws the message at a given index inside
 * LazyItemScope. A long press can make the message the pending quote. In internal chats, a "Visto"
 * button acknowledges the message under a shared Mutex, reloads the chat info and messages, and
 * clears the quote. runBusyAction is what makes a tap while another chat action holds the lock do
 * nothing.
 */
package co.valleto.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Most constructor values are shared state holders passed in from outside. Writing to quote,
 * chatInfo or the loading state is therefore seen by every other reader of the same holders.
 */
class ChatMessageItem(
    private val items: List<Message>,
    private val chat: Conversation,
    private val model: AppModel,
    private val isInstagram: Boolean,
    private val quote: MutableState<Message?>,
    private val lock: Mutex,
    private val loading: MutableState<Boolean>,
    private val scopeRevision: MutableState<String?>,
    private val messages: MutableState<List<Message>>,
    private val afterWA: MutableIntState,
    private val afterIG: MutableIntState,
    private val identity: String,
    private val chatInfo: MutableState<ChatInfo?>,
    private val hasMore: MutableState<Boolean>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val lifecycle: LifecycleOwner,
) {
    /**
     * index must be valid for items, or items[index] throws. Each call draws exactly one list
     * entry.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val message = items[index]
        Column {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = when {
                    message.systemNotice -> Arrangement.Center
                    message.outgoing -> Arrangement.End
                    else -> Arrangement.Start
                },
                verticalAlignment = Alignment.Top,
            ) {
                // System notices may grow to 520.dp wide, while ordinary bubbles stop at 320.dp.
                // The background color follows the same order of precedence as the row alignment.
                Column(
                    Modifier
                        .widthIn(max = if (message.systemNotice) 520.dp else 320.dp)
                        .background(
                            when {
                                message.systemNotice -> Color(0xFF238347).copy(alpha = .12f)
                                message.outgoing -> MaterialTheme.colorScheme.secondaryContainer
                                else -> MaterialTheme.colorScheme.surface
                            },
                            RoundedCornerShape(8.dp),
                        )
                        .combinedClickable(
                            onClick = {},
                            onLongClick = {
                                if (message.isQuotable(isInstagram) && message.identity.isNotBlank()) {
                                    // A long press picks the message as the quote only when it is
                                    // quotable and has a non-blank identity. Otherwise it leaves
                                    // the current quote unchanged.
                                    quote.value = message
                                }
                            },
                        )
                        .padding(10.dp),
                ) {
                    if (message.systemNotice) {
                        Text("Mensaje del sistema", style = MaterialTheme.typography.labelMedium)
                    }
                    // The channel pill is hidden in internal chats, even when the message names a
                    // channel.
                    if (!chat.internal && message.channel.isNotBlank()) {
                        ChannelPill(message.channel)
                    }
                    // Only a note that the message replies to another one is shown; the quoted
                    // message itself is not rendered.
                    if (message.json.str("quoteID").isNotBlank()) {
                        Text(
                            "En respuesta a un mensaje",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // A media message draws its attachment in place of the text body. Its caption
                    // still follows below when it is non-empty.
                    if (message.media) {
                        MessageAttachment(model, chat, message)
                    } else {
                        SelectionContainer {
                            MessageBody(message)
                        }
                    }
                    if (message.caption.isNotEmpty()) {
                        SelectionContainer {
                            CaptionBody(message)
                        }
                    }
                    val date = message.json.str("date")
                    // The delivery label is added only for outgoing messages that are not system
                    // notices. For example, delivery "read" adds "  Leido" after the date, and any
                    // value other than delivered, read or sent shows "  Pendiente".
                    val delivery = if (message.outgoing && !message.systemNotice) {
                        message.json.str("delivery").let {
                            "  " + when (it) {
                                "delivered" -> "Entregado"
                                "read" -> "Leido"
                                "sent" -> "Enviado"
                                else -> "Pendiente"
                            }
                        }
                    } else {
                        ""
                    }
                    Text(
                        date + delivery,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // System notices always say they are visible only to the team. Other messages
                    // show the responder's name only when one is present.
                    if (message.systemNotice) {
                        Text("Solo visible para el equipo", style = MaterialTheme.typography.labelSmall)
                    } else {
                        if (message.json.str("responderName").isNotBlank()) {
                            Text(
                                "Por: ${message.json.str("responderName")}",
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // The acknowledge button appears only in internal chats, and only while the
                    // message asks for an acknowledgement that it has not yet received.
                    if (
                        chat.internal &&
                        message.json.optBoolean("requiresAck") &&
                        !message.json.optBoolean("acknowledged")
                    ) {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // The steps run in order, and the first one that throws skips
                                    // the rest. In that case the chat is not reloaded and the
                                    // current quote is kept.
                                    runBusyAction(lock, "No se pudo marcar como visto.") {
                                        model.acknowledge(message.identity)
                                        chatInfo.value = model.fetchInfo(chat)
                                        // The reload gets every shared holder, including the list
                                        // state and the paging counters, so it can replace the
                                        // message list and its paging position.
                                        loadChat(
                                            model, chat, identity, messages, afterWA, afterIG,
                                            listState, scope, lifecycle, loading, scopeRevision, hasMore,
                                        )
                                        // The quote is cleared only after the acknowledgement and
                                        // both reloads have succeeded.
                                        quote.value = null
                                    }
                                }
                            },
                        ) {
                            Icon(Icons.Filled.DoneAll, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("Visto")
                        }
                    }
                }
            }
            // The gift is drawn below the bubble, outside its background. It appears only for
            // incoming messages in non-internal chats that carry a non-blank gift number.
            if (!chat.internal && !message.outgoing && message.json.str("giftNumber").isNotBlank()) {
                InlineGift(model, message.json.str("giftNumber"))
            }
        }
    }

    /**
     * Runs action while holding lock; a tap while another chat action holds it is dropped. A
     * failure the server explained is reported as it is; any other shows failure.
     */
    private suspend fun runBusyAction(lock: Mutex, failure: String, action: suspend () -> Unit) {
        // tryLock does not wait. If the lock is held, the call returns at once with no message.
        // Because this return comes before the try, the finally block never unlocks a lock that
        // this call did not take.
        if (!lock.tryLock()) return
        try {
            action()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, instead of the cancellation
            // being shown as an error.
            throw e
        } catch (e: Exception) {
            // A failure reported by the server goes to model.report with its own details. Any
            // other exception is replaced by the fixed failure text set on model.error.
            if (e is ApiFailure) model.report(e) else model.error = failure
        } finally {
            // The lock is released on success, on failure and on cancellation, so later actions
            // can take it again.
            lock.unlock()
        }
    }
}
