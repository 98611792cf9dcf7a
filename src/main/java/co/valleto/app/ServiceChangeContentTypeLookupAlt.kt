/*
 * Same index-based content-type lookup over untyped items, visible only inside this file.
 */
package co.valleto.app

private class ServiceChangeContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
