/*
 * Maps an index to its item's non-null key through a list lookup.
 */
package co.valleto.app

internal class PlanSendItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
