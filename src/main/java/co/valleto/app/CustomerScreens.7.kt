package co.valleto.app

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import org.json.JSONObject

// Small state readers and setters used by the customer screens, plus the
// navigation actions for gift bookings, service changes and gift records.

private fun readGift(state: MutableState<JSONObject>): JSONObject = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
/**
 * Each setter replaces state.value wholesale. Compose readers are notified only through this
 * assignment, not by changes made inside the held object.
 */
private fun setGift(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setCustomer(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setSelectedCustomer(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setCustomerDetail(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun setCustomerList(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}
internal fun setRecord(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setRecordDetail(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
internal fun setRecordInfo(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setRecordTitle(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setRecordNote(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun setRecordDate(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun setRecordMessage(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun setRecordResult(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setPaymentFilter(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setPaymentQuery(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun setPayments(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}
private fun setPaymentDetail(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * optInt gives 0 when posItemID or posID is absent or not a number, so the booking page gets 0 for
 * those fields rather than an error.
 */
private fun openBooking(model: AppModel, json: JSONObject) {
    model.push(
        Page(
            "booking",
            "Agendar bono",
            obj(
                "giftNumber" to str(json, "number"),
                "posItemID" to json.optInt("posItemID"),
                "posID" to json.optInt("posID")
            )
        )
    )
}

/**
 * Unlike the booking page, this page receives only the gift number and the origin tag, with no
 * item or position IDs.
 */
private fun openServiceChange(model: AppModel, json: JSONObject) {
    model.push(
        Page(
            "service_change",
            "Cambiar servicio",
            obj("origin" to "gift", "giftNumber" to str(json, "number"))
        )
    )
}

/**
 * The first object selects the "gifts" kind and the second carries the displayed fields. A missing
 * id becomes 0 through optInt.
 */
private fun openGiftRecord(model: AppModel, json: JSONObject) {
    // The number goes into the document path form-encoded, so a space becomes "+" and "/" becomes
    // "%2F". For example, "A 1/2" yields getb/A+1%2F2.pdf.
    val number = str(json, "number")
    model.push(
        Page(
            "record",
            "Bono",
            obj("kind" to "gifts"),
            obj(
                "id" to json.optInt("id"),
                "title" to "Bono $number",
                "status" to str(json, "status"),
                "subtitle" to str(json, "name"),
                "documentURL" to "https://www.gifts.example/getb/${URLEncoder.encode(number, "UTF-8")}.pdf"
            )
        )
    )
}
