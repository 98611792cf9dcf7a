package co.valleto.app

/**
 * Like the default key, this returns null for whatever item it gets.
 */
private val moduleMenuDefaultContentType: (Any?) -> Nothing? = { null }
