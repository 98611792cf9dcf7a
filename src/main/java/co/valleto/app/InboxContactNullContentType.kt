/*
 * Content-type function that gives every item the same null type.
 */
package co.valleto.app

internal object InboxContactNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
