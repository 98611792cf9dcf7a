/*
 * Adapts a per-item content type function to lookup by list index.
 */
package co.valleto.app

fun PartnerReportsMenuContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? {
        return { index -> contentType(items[index]) }
    }
