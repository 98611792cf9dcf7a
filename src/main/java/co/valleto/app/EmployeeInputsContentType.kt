/*
 * Gives a lazy list the content type of the input item at an index, through the supplied
 * contentType function.
 */
package co.valleto.app

class EmployeeInputsContentType(val contentType: (Any?) -> Any?,val items: List<Any?>) : (Any?) -> Any? {
    operator override fun invoke(i: Any?): Any? = invoke((i as Number).toInt())
    /**
     * The items list is read at call time, so its current contents decide the result.
     */
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
