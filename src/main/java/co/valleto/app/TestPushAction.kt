package co.valleto.app

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TestPushAction(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        AppModel::class.java,
        "testPush",
        "testPush()V",
        0
    ),
    () -> Unit {
    override fun invoke() {
        testPush()
    }

    fun testPush() {
        // The receiver must be an AppModel, or this cast throws.
        val receiver = receiver as AppModel
        receiver.testPush()
    }
}
