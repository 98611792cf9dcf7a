/*
 * A content-type function that ignores its argument and always returns null.
 */
package co.valleto.app

internal val BookingItemsNullContentType: ((Any?)) -> Nothing? = { null }
