/*
 * Maps a list index to the key computed for that item.
 */
package co.valleto.app

class ItemsKeyLookup(val key: (Any) -> Any, val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.key(this.items[index])
    }
}
