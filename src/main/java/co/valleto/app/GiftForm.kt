package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A new gift of a sale (page.fields posID) or the edit of one (page.fields edit, the gift in
 * page.data): from, to and dedication. Creating sends its PDF, image and notice to the chat; a gift
 * whose send failed, or a draft kept while checking the chat, comes back from model.forms.
 */
@Composable
fun GiftForm(model: AppModel, page: Page) {
    val edit = page.fields.optBoolean("edit")
    val key = "gift:${model.conversation?.id}:${page.fields.optInt("posID")}:${page.data.optInt("id")}"
    val form = remember(key) {
        mutableStateOf(model.forms[key] ?: obj("from" to str(page.data, "from"), "recipient" to str(page.data, "recipient"), "dedication" to str(page.data, "dedication")))
    }
    val created = remember(key) { mutableStateOf<JSONObject?>(form.value.optJSONObject("created")) }
    val fields = obj(
        "posID" to page.fields.optInt("posID"), "recordID" to page.data.optInt("id"), "giftNumber" to str(page.data, "number"),
        "from" to str(form.value, "from"), "recipient" to str(form.value, "recipient"), "dedication" to str(form.value, "dedication"),
    )
    fun update(name: String, value: String) { form.value = merged(form.value, obj(name to value)) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (edit) item { SectionTitle("Bono ${str(page.data, "number")}") }
        item {
            OutlinedTextField(str(form.value, "from"), { update("from", it) }, Modifier.fillMaxWidth(), label = ComposableSingletonsCommercialScreens.fromText, singleLine = true)
            OutlinedTextField(str(form.value, "recipient"), { update("recipient", it) }, Modifier.fillMaxWidth(), label = ComposableSingletonsCommercialScreens.toText, singleLine = true)
            OutlinedTextField(str(form.value, "dedication"), { update("dedication", it) }, Modifier.fillMaxWidth(), label = ComposableSingletonsCommercialScreens.dedicationText, minLines = 3)
        }
        val gift = created.value
        if (gift == null) item {
            Button({ model.runTask { GiftFormSave(edit, model, fields, key, created)() } }, Modifier.fillMaxWidth(), enabled = !model.busy) {
                Text(if (edit) "Guardar bono" else "Crear bono y enviar al chat")
            }
            OutlinedButton({ model.forms[key] = form.value; model.returnToChat() }, Modifier.fillMaxWidth(),
                content = ComposableSingletonsCommercialScreens.checkChatKeepDraftButtonText)
        } else item {
            Text("${str(gift, "number")} creado.")
            Button({ model.runTask { GiftFormSendRecord(model, key, created)() } }, Modifier.fillMaxWidth(), enabled = !model.busy,
                content = ComposableSingletonsCommercialScreens.giftSendCopyToChatButtonText)
        }
    }
}
