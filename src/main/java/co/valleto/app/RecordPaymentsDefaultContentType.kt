/*
 * Content-type function that returns null for every item it is given.
 */
package co.valleto.app

private object RecordPaymentsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
