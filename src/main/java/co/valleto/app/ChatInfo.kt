package co.valleto.app

/**
 * What a chat screen shows about its chat: the conversation as last read from the server (see
 * AppModel.fetchInfo), so its title, read-only flag and presence stay current.
 */
typealias ChatInfo = Conversation
