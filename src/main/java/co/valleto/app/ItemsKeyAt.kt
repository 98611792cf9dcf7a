package co.valleto.app

// Maps a list index to the key of the item at that index.
class ItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) :
    Function1<Int, Any?> {
    /**
     * An index outside the items list throws IndexOutOfBoundsException.
     */
    override operator fun invoke(i: Int): Any? = key(items[i])
}
