package co.valleto.app

/**
 * Ignores its argument and always returns null.
 */
internal val BookingItemsDefault5: ((Any?)) -> Nothing? = { null }
