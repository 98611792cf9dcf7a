package co.valleto.app

/**
 * Maps a lazy-list index to the key of items[i].
 */
class SalePaymentsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
