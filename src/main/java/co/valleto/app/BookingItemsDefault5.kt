package co.valleto.app

/**
 * Ignores its argument and always returns null.
 */
private val BookingItemsDefault5: ((Any?)) -> Nothing? = { null }
