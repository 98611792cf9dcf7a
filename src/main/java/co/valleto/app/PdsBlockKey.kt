/*
 * Turns a per-pair key function into an index-based key lookup.
 */
package co.valleto.app

internal class PdsBlockKey(private val key: (Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
