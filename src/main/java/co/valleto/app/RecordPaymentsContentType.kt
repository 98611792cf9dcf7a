/*
 * Maps a list index to the content type of the payment item there.
 */
package co.valleto.app

private class RecordPaymentsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
