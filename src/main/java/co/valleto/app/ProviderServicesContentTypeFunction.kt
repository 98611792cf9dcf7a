/*
 * Adapts a content-type function over items into an index-based lookup, reading items[index]
 * first.
 */
package co.valleto.app

internal class ProviderServicesContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
