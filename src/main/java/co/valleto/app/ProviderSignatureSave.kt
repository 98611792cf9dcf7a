/*
 * Saves a drawn provider signature. Strokes and canvas size become a PNG, sent with the consent
 * version and a confirmed flag.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import org.json.JSONObject

suspend fun saveProviderSignature(model: AppModel, signature: JSONObject, strokes: MutableState<List<List<Offset>>>, canvasSize: MutableState<IntSize>, response: MutableState<JSONObject?>) {
    val png = signaturePng(strokes.value, canvasSize.value)
    // If mutate throws, neither response nor the notice is set.
    response.value = model.api.mutate(
        "provider_signature_save",
        obj("signature" to png, "consentVersion" to str(signature, "consentVersion"), "confirmed" to true)
    )
    model.notice = "Firma digital guardada."
}
