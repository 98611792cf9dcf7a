/*
 * Content-type function that returns null for every item, whatever it is.
 */
package co.valleto.app

internal object InboxNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
