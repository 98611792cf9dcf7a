package co.valleto.app

/**
 * Bound zero-argument action calling AppModel.refreshPushStatus; a receiver that is not an AppModel
 * throws.
 */
internal fun RefreshPushStatusAction(receiver: Any?): () -> Unit = {
    refreshPush(receiver)
}

private fun refreshPush(receiver: Any?) {
    (receiver as AppModel).refreshPushStatus()
}
