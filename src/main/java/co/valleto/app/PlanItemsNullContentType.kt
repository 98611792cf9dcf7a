/*
 * Content-type function that returns null for every item it gets.
 */
package co.valleto.app

internal object PlanItemsNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
