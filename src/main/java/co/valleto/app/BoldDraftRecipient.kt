/*
 * Holds one editable payment recipient as Compose observable state, so each field edit can trigger
 * recomposition. apply copies a linked employee profile from JSON into the draft, unlink drops
 * only the employee link, and payload turns the current state into a snake_case JSONObject. The
 * chosen method decides which account fields are sent, and whether an employee is linked decides
 * between the employee and WhatsApp fields.
 */
package co.valleto.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.json.JSONObject

internal class BoldDraftRecipient {
    /**
     * A fresh random UUID for each instance; payload() never includes it.
     */
    val id: String = UUID.randomUUID().toString()
    var employeeID by mutableStateOf(0)
    var employeeName by mutableStateOf("")
    var employeeProfileHash by mutableStateOf("")
    /**
     * Defaults to "keys"; payload() sends transfer_key only for "keys" and the bank fields only
     * for "ach".
     */
    var method by mutableStateOf("keys")
    var documentType by mutableStateOf("")
    var documentNumber by mutableStateOf("")
    var recipientName by mutableStateOf("")
    var bankName by mutableStateOf("")
    var accountType by mutableStateOf("")
    var accountNumber by mutableStateOf("")
    var transferKey by mutableStateOf("")
    var amount by mutableStateOf("")
    var reference by mutableStateOf("")
    var description by mutableStateOf("")
    var whatsappPhone by mutableStateOf("")
    var whatsappLine by mutableStateOf("")
    var expanded by mutableStateOf(true)
    /**
     * Falls back from employee name to recipient name to the literal "Destinatario";
     * whitespace-only values count as missing.
     */
    fun title(): String = employeeName.ifBlank { recipientName.ifBlank { "Destinatario" } }
    /**
     * A blank or absent method in the profile keeps the current method. Amount, reference and
     * description are kept, while the WhatsApp fields are cleared.
     */
    fun apply(profile: JSONObject) { employeeID = profile.optInt("id"); employeeName = profile.str("name"); employeeProfileHash = profile.str("profileHash"); profile.str("method").takeIf { it.isNotBlank() }?.let { method = it }
        documentType = profile.str("documentType"); documentNumber = profile.str("documentNumber"); recipientName = profile.str("recipientName"); bankName = profile.str("bankName"); accountType = profile.str("accountType"); accountNumber = profile.str("accountNumber"); transferKey = profile.str("transferKey"); whatsappPhone = ""; whatsappLine = "" }
    /**
     * Leaves the copied bank and document data in place; with employeeID back at 0, payload()
     * sends the WhatsApp fields instead of the employee ones.
     */
    fun unlink() { employeeID = 0; employeeName = ""; employeeProfileHash = "" }
    /**
     * Amount is trimmed and its commas become dots, so " 1,50 " is sent as "1.50". Unused fields
     * are sent as "", including employee_id when employeeID is 0.
     */
    fun payload(): JSONObject = obj("method" to method, "document_type" to documentType, "document_number" to documentNumber.trim(), "recipient_name" to recipientName.trim(), "bank_name" to if (method == "ach") bankName else "", "account_type" to if (method == "ach") accountType else "", "account_number" to if (method == "ach") accountNumber.trim() else "", "transfer_key" to if (method == "keys") transferKey.trim() else "", "amount" to amount.trim().replace(',', '.'), "reference" to reference.trim(), "description" to description.trim(), "employee_id" to if (employeeID > 0) employeeID else "", "employee_profile_hash" to if (employeeID > 0) employeeProfileHash else "", "whatsapp_phone" to if (employeeID == 0) whatsappPhone.trim() else "", "whatsapp_line" to if (employeeID == 0) whatsappLine else "")
}
