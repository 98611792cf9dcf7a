/*
 * Maps a list index to the content type of the item at it.
 */
package co.valleto.app

class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) :
    Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
