/*
 * Supplies a content-type function that returns null for any item.
 */
package co.valleto.app

internal object PdsRowNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
