/*
 * Zero-argument action calling AppModel.testPush; a non-AppModel receiver throws once invoked.
 */
package co.valleto.app

internal fun TestPushAction(receiver: Any?): () -> Unit = {
    testPush(receiver)
}

private fun testPush(receiver: Any?) {
    (receiver as AppModel).testPush()
}
