package co.valleto.app

/**
 * Default key selector that returns null for every item.
 */
object SaleScreenItemKeyDefault : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
