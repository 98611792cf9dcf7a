package co.valleto.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Reloads the agenda list every 30 seconds until the coroutine is cancelled.
suspend fun runAgendaPolling(
    model: AppModel,
    loadingState: MutableState<Boolean>,
    cityState: MutableState<String>,
    dateState: MutableState<String>,
    rowsState: MutableState<List<JSONObject>>
) {
    while (true) {
        loadingState.value = true
        try {
            val result = model.api.request(
                "agenda_list",
                obj(
                    "cityID" to cityState.value,
                    "date" to dateState.value,
                    "includeInactive" to true
                )
            )
            rowsState.value = result.arr("reservations")
        } catch (error: CancellationException) {
            // Rethrown so cancellation ends the loop instead of being caught below as a load
            // error.
            throw error
        } catch (error: Exception) {
            // A failed load clears the list rather than leaving stale rows.
            rowsState.value = emptyList()
            model.report(error)
        } finally {
            loadingState.value = false
        }
        // Waits after every attempt, failed or not.
        delay(30000L)
    }
}
