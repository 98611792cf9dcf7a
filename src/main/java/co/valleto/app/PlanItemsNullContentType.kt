package co.valleto.app

internal object PlanItemsNullContentType : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
