/*
 * Function object that ignores its argument and always returns null.
 */
package co.valleto.app

object NullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
