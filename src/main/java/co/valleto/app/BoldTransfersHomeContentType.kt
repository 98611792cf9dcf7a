package co.valleto.app

/**
 * Maps a list index to its item's content type. The index must be within items.
 */
internal fun BoldTransfersHomeContentType(
    contentType: (Any) -> Any?,
    items: List<Any>,
) = { index: Int -> contentType(items[index]) }
