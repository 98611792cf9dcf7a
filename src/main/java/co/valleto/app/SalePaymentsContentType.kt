package co.valleto.app

/**
 * Maps a lazy-list index to the content type of items[i].
 */
class SalePaymentsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
