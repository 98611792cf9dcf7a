package co.valleto.app

import androidx.compose.runtime.Composable

@Composable internal fun ChatAvatar(isInternal: Boolean, chat: Conversation, model: AppModel) {
    // Internal chats show the remote avatar; others show a branch-coloured circle at size 34.
    if (isInternal) RemoteAvatar(chat.avatar, chat.title, online = chat.online) else BranchCircle(model.branchColor(chat.branch), 34)
}
