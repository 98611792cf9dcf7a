/*
 * Saves an agenda row's notes with its revision, applies the reply to detail state, shows its
 * message and invalidates reservation eligibility.
 */
package co.valleto.app

import org.json.JSONObject

suspend fun saveAgendaNotes(
    model: AppModel,
    page: Page,
    row: JSONObject,
    notes: String,
    setDetail: (JSONObject?) -> Unit,
    setCabin: (String) -> Unit,
    setNotes: (String) -> Unit
) {
    val data = obj(
        "notes" to notes,
        "revision" to row.str("revision")
    )
    val result = model.api.mutate("agenda_notes", merged(page.fields, data))
    // setNotes precedes setCabin here, unlike this function's parameters.
    agendaDetailApply(setDetail, setNotes, setCabin, result)
    model.notice = result.str("message")
    model.invalidateReservationEligibility()
}
