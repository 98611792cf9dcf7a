/*
 * Turns a key function over items into an index-based key lookup.
 */
package co.valleto.app

internal class ProviderServicesKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
