/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package co.valleto.app

internal fun BoldTransfersHomePendingContentType(
    contentType: (Any) -> Any?,
    items: List<Any>,
) = { index: Int -> contentType(items[index]) }
