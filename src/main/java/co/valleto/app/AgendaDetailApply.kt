/*
 * Pushes one agenda detail response into three caller-supplied setters, always in the order
 * detail, notes, cabin.
 */
package co.valleto.app

import org.json.JSONObject

/**
 * Applies an agenda detail response to the detail screen, as its first load does: the response
 * becomes the detail, and the notes and cabin fields take the reservation's values ("0" when it
 * has no cabin).
 */
fun agendaDetailApply(
    setDetail: (JSONObject?) -> Unit,
    setNotes: (String) -> Unit,
    setCabin: (String) -> Unit,
    result: JSONObject
) {
    setDetail(result)
    setNotes(str(child(result, "reservation"), "notes"))
    // The third argument of str is the fallback used when cabinID is absent.
    setCabin(str(child(result, "reservation"), "cabinID", "0"))
}
