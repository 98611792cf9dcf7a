/*
 * Content-type function that returns null for every item it is given.
 */
package co.valleto.app

private object RecordLinesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
