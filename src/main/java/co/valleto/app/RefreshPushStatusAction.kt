package co.valleto.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to AppModel.refreshPushStatus; a receiver that is not an AppModel
 * throws.
 */
internal class RefreshPushStatusAction(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        AppModel::class.java,
        "refreshPushStatus",
        "refreshPushStatus()V",
        0
    ),
    () -> Unit {
    override fun invoke() {
        refreshPush()
    }

    fun refreshPush() {
        val receiver = receiver as AppModel
        receiver.refreshPushStatus()
    }
}
