/*
 * Content-type function that ignores its argument and always returns null.
 */
package co.valleto.app

object ItemsContentTypeDefault :
    Function1<Any?, Any?> {
    override operator fun invoke(obj: Any?): Any? = null
}
