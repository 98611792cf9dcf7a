package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun saveAgendaCabin(
    model: AppModel,
    page: Page,
    row: JSONObject,
    action: String,
    cabinState: MutableState<String>,
    detailState: MutableState<JSONObject?>,
    notesState: MutableState<String>
) {
    // toInt throws NumberFormatException when the cabin text is empty or not a whole number,
    // before any request.
    val cabin = cabinState.value.toInt()
    val data = obj(
        "revision" to row.str("revision"),
        "operation" to action,
        "cabinID" to cabin,
        "confirmed" to true
    )
    val params = merged(page.fields, data)
    val result = model.api.mutate("agenda_cabin", params)
    agendaDetailApply(detailState, notesState, cabinState, result)
    model.notice = result.str("message")
    model.invalidateReservationEligibility()
}
