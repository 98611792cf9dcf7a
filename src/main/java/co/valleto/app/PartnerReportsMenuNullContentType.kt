/*
 * Returns a content type function that yields null for every item.
 */
package co.valleto.app

fun PartnerReportsMenuNullContentType(): (Any?) -> Any? = { null }
