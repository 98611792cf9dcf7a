/*
 * Polls the agenda list for one city and date, including inactive reservations, with the loading
 * flag set around each request.
 */
package co.valleto.app

import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Reloads the agenda list every 30 seconds until the coroutine is cancelled.
suspend fun runAgendaPolling(
    model: AppModel,
    setLoading: (Boolean) -> Unit,
    city: String,
    date: String,
    setRows: (List<JSONObject>) -> Unit
) {
    while (true) {
        setLoading(true)
        try {
            val result = model.api.request(
                "agenda_list",
                obj(
                    "cityID" to city,
                    "date" to date,
                    "includeInactive" to true
                )
            )
            setRows(result.arr("reservations"))
        } catch (error: CancellationException) {
            // Rethrown so cancellation ends the loop instead of being reported.
            throw error
        } catch (error: Exception) {
            // A failed load clears the rows rather than keeping stale ones.
            setRows(emptyList())
            model.report(error)
        } finally {
            setLoading(false)
        }
        // The wait starts after each attempt, so a cycle takes 30 seconds plus request time.
        delay(30000L)
    }
}
