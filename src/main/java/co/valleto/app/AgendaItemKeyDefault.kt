/*
 * A key function that returns null for every item, whatever its value.
 */
package co.valleto.app

internal object AgendaItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
