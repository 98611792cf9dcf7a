/*
 * Sends a cabin operation for an agenda row, applies the reply to the detail state and notice,
 * then invalidates reservation eligibility.
 */
package co.valleto.app

import org.json.JSONObject

suspend fun saveAgendaCabin(
    model: AppModel,
    page: Page,
    row: JSONObject,
    action: String,
    selectedCabin: String,
    setDetail: (JSONObject?) -> Unit,
    setNotes: (String) -> Unit,
    setCabin: (String) -> Unit
) {
    // Throws on a blank or non-numeric selection, before any request is sent.
    val cabin = selectedCabin.toInt()
    val data = obj(
        "revision" to row.str("revision"),
        "operation" to action,
        "cabinID" to cabin,
        "confirmed" to true
    )
    val result = model.api.mutate("agenda_cabin", merged(page.fields, data))
    agendaDetailApply(setDetail, setNotes, setCabin, result)
    model.notice = result.str("message")
    model.invalidateReservationEligibility()
}
