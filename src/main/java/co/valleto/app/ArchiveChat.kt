/*
 * Archives a conversation on the server, then clears the open conversation and refreshes WhatsApp
 * data. The request carries the chat's own fields, the newest loaded message ID and, when a scope
 * revision is set, the afterWA and afterIG counters.
 */
package co.valleto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun archiveChat(
    chat: Conversation,
    model: AppModel,
    messages: MutableState<List<Message>>,
    scopeRevision: MutableState<String?>,
    afterWA: MutableIntState,
    afterIG: MutableIntState,
) {
                            // lastMessageID is the last element of the loaded list, or 0 when
                            // nothing is loaded.
                            val body = chat.fields().merged(
                                obj("lastMessageID" to (messages.value.lastOrNull()?.id ?: 0L)),
                            )
                            // All three scope fields are sent together; a null scopeRevision
                            // leaves out all of them.
                            scopeRevision.value?.let {
                                body.put("scopeRevision", it)
                                body.put("throughWA", afterWA.intValue)
                                body.put("throughIG", afterIG.intValue)
                            }
                            model.api.request("archive", body)
                            // This runs only after request returns. If request throws, the
                            // conversation stays set and no refresh happens.
                            model.conversation = null
                            model.refreshWhatsApp()
}
