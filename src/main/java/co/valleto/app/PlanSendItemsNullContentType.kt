package co.valleto.app

/**
 * Ignores its argument and returns null for every item given.
 */
internal object PlanSendItemsNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
