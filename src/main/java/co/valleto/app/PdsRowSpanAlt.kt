/*
 * Returns null for every input, whatever item it receives.
 */
package co.valleto.app

private object PdsRowSpanAlt : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
