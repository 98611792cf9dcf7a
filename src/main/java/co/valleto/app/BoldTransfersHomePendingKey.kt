/*
 * Turns a per-item key function into an index lookup over items.
 */
package co.valleto.app

internal fun BoldTransfersHomePendingKey(
    key: (Any) -> Any,
    items: List<Any>,
) = { index: Int -> key(items[index]) }
