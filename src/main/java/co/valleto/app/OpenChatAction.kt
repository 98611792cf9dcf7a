package co.valleto.app

/**
 * Returns a lambda; the chat opens only when the lambda is invoked.
 */
internal fun OpenChatAction(model: AppModel, chat: Conversation) = { model.openChat(chat) }
