/*
 * Maps a list index to the content type of that list item.
 */
package co.valleto.app

class ItemsContentTypeLookup(val contentType: (Any) -> Any, val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
