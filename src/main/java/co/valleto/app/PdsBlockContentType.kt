/*
 * Adapts a per-pair content-type function to index lookups over the captured list.
 */
package co.valleto.app

internal class PdsBlockContentType(private val contentType: (Pair<String, String>) -> Any?, private val items: List<Pair<String, String>>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
