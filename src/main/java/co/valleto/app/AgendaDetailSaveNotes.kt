package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun saveAgendaNotes(
    model: AppModel,
    page: Page,
    row: JSONObject,
    notesState: MutableState<String>,
    detailState: MutableState<JSONObject?>,
    cabinState: MutableState<String>
) {
    // The row's revision is sent with the notes, so the change is tied to the version that was
    // loaded.
    val data = obj(
        "notes" to notesState.value,
        "revision" to row.str("revision")
    )
    val params = merged(page.fields, data)
    val result = model.api.mutate("agenda_notes", params)
    agendaDetailApply(detailState, notesState, cabinState, result)
    model.notice = result.str("message")
    model.invalidateReservationEligibility()
}
