package co.valleto.app

/**
 * Default content type selector that returns null for every item.
 */
object SalePaymentsNullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
