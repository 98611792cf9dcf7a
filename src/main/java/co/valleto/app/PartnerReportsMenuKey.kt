/*
 * Adapts a per-item key function to lookup by list index.
 */
package co.valleto.app

fun PartnerReportsMenuKey(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? {
        return { index -> key(items[index]) }
    }
