/*
 * Refreshes the model immediately, then every 15 seconds until the coroutine is cancelled.
 */
package co.valleto.app

import kotlinx.coroutines.delay

internal suspend fun refreshLoop(model: AppModel) {
    model.refresh()
    while(true) {
        delay(15_000)
        model.refresh()
    }
}
