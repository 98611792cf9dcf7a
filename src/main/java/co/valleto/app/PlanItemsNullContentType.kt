package co.valleto.app

private object PlanItemsNullContentType : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
