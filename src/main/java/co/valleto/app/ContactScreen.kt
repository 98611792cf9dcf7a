/*
 * Shows the contact panel for the open chat, where the agent can look up clients by phone and link
 * one to the chat, or register a new client. The form is a JSONObject draft kept in model.forms
 * under a key built from the chat id, so it survives leaving and reopening the screen. The contact
 * state and the selectable options load once per key. A phone search fills the client list. Both
 * linking and registering go through a confirm dialog whose task clears the draft and reloads the
 * state.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Shown as the first list item while the contact state has not loaded yet.
 */
internal val linearProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

internal val searchButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
    Text("Buscar cliente")
}

internal val newClientTitleItem: @Composable LazyItemScope.() -> Unit = { SectionTitle("Nuevo cliente") }

internal val whatsAppCountryCodeText: @Composable () -> Unit = { Text("WhatsApp con codigo de pais") }

internal val countryLabel: @Composable () -> Unit = { Text("Pais") }

internal val registerButtonContent: @Composable RowScope.() -> Unit = { Text("Registrar cliente") }

internal val backButtonContent: @Composable RowScope.() -> Unit = { Text("Volver al chat y conservar borrador") }

@Composable
fun ContactScreen(model: AppModel, linkOnly: Boolean) {
    val chat = model.conversation
    // With no open conversation the id part reads "null", so every chat-less visit shares one
    // draft.
    val key = "contact:${chat?.id}"
    // Keyed on the chat so switching chats rebuilds the form. It starts from the saved draft, or
    // else from the part of the chat number before '@', so "123@x" gives phone "123", and no chat
    // gives an empty phone.
    val form = remember(key) {
        mutableStateOf(model.forms[key] ?: obj("phone" to (chat?.number?.substringBefore('@') ?: "")))
    }
    // Null means not loaded yet. Unlike the form, it is not keyed, so a previous chat's state
    // stays until the effect below replaces it.
    val state = remember { mutableStateOf<JSONObject?>(null) }
    val options = remember { mutableStateOf(JSONObject()) }
    val clients = remember { mutableStateOf(listOf<JSONObject>()) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val confirm = remember { mutableStateOf(false) }

    // If the contact_state call throws, options are never requested and the state stays null,
    // which keeps the progress bar up and the register button disabled.
    LaunchedEffect(key) {
        try {
            state.value = model.business("contact_state")
            options.value = model.business("contact_options")
        } catch (error: Exception) {
            model.report(error)
        }
    }

    // Merges one field into the form and keeps the form in model.forms under the screen key
    fun update(name: String, value: String) {
        form.value = merged(form.value, obj(name to value))
        // Saving on every keystroke is what lets remember(key) above restore the draft later.
        model.forms[key] = form.value
    }

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (state.value == null) item(content = linearProgressItem)
        // A missing clientID reads as 0, so only a positive id counts as registered, and that also
        // guarantees the state is non-null for the !! reads below.
        if ((state.value?.optInt("clientID") ?: 0) > 0) {
            item {
                SectionTitle("Cliente registrado")
                Text(state.value!!.str("name"))
                Text(state.value!!.str("phone"))
            }
        }
        // Only an explicit true shows the verify link; a missing flag or unloaded state hides it.
        if (state.value?.optBoolean("canVerify") == true) {
            item {
                SectionTitle("Verificar / actualizar datos")
                Button(
                    onClick = { model.runTask { verifyTask(model) } },
                    enabled = !model.busy
                ) {
                    if (model.busy) CircularProgressIndicator(Modifier.size(18.dp)) else Icon(Icons.Default.Link, null)
                    Text("Generar enlace")
                }
            }
        }
        item {
            OutlinedTextField(
                form.value.str("phone"),
                { update("phone", it) },
                Modifier.fillMaxWidth(),
                label = whatsAppCountryCodeText
            )
            // The search needs a non-blank phone, and its reply fills the clients list rendered
            // below.
            OutlinedButton(
                onClick = { model.runTask { saveTask(model, form, clients) } },
                enabled = !model.busy && form.value.str("phone").isNotBlank(),
                content = searchButtonContent
            )
        }
        // Tapping a row selects that client and opens the link dialog.
        items(clients.value.size, null, ContactScreenItemContentType(ContactScreenItemContentTypeNull, clients.value), ContactScreenItemContent(clients.value, model, state, selected))
        // A null state compares as null, not 0, so this section stays hidden while loading, and it
        // is also hidden when the screen is opened for linking only.
        if (!linkOnly && state.value?.optInt("clientID") == 0) {
            item(content = newClientTitleItem)
            listOf(
                "firstName" to "Nombres",
                "lastName" to "Apellidos",
                "email" to "Correo",
                "legalID" to "Documento"
            ).let { fields -> items(fields.size, null, ContactScreenItemContentType(ContactScreenItemContentTypeNull, fields), ContactScreenFieldItemContent(fields, form, model, key)) }
            item {
                // Each entry of the documents array becomes an id and name pair for the dropdown.
                Select(
                    "Tipo de documento",
                    form.value.str("documentType"),
                    options.value.arr("documents").map { it.str("id") to it.str("name") },
                    { value -> update("documentType", value) }
                )
            }
            // Document type "2" asks for company data instead of personal data
            if (form.value.str("documentType") != "2") {
                item {
                    Select(
                        "Sexo",
                        form.value.str("gender"),
                        listOf("" to "Seleccionar", "2" to "Mujer", "1" to "Hombre"),
                        { value -> update("gender", value) }
                    )
                }
            }
            // This is the exact opposite of the gender check above, so a form shows either the
            // gender choice or the company fields, never both.
            if (form.value.str("documentType") == "2") {
                listOf(
                    "company" to "Razon social",
                    "verifyDigit" to "Digito de verificacion"
                ).let { fields -> items(fields.size, null, ContactScreenItemContentType(ContactScreenItemContentTypeNull, fields), ContactScreenFieldItemContent(fields, form, model, key)) }
                item {
                    Select(
                        "Regimen",
                        form.value.str("regime"),
                        options.value.arr("regimes").map { it.str("id") to it.str("name") },
                        { value -> update("regime", value) }
                    )
                }
                item {
                    Select(
                        "Tipo legal",
                        form.value.str("legalType"),
                        options.value.arr("legalTypes").map { it.str("id") to it.str("name") },
                        { value -> update("legalType", value) }
                    )
                }
            }
            item {
                OutlinedTextField(form.value.str("country"), { update("country", it) }, Modifier.fillMaxWidth(), label = countryLabel)
            }
            item {
                // For document type "2" a company name is enough, otherwise first name, last name
                // and gender are all needed. A phone and a loaded state are always required; for
                // example, type "2" with company "X" and a phone passes without names.
                Button(
                    onClick = { confirm.value = true },
                    enabled = !model.busy && state.value != null &&
                        (if (form.value.str("documentType") == "2") form.value.str("company").isNotBlank()
                        else form.value.str("firstName").isNotBlank() && form.value.str("lastName").isNotBlank() && form.value.str("gender").isNotBlank()) &&
                        form.value.str("phone").isNotBlank(),
                    content = registerButtonContent
                )
            }
        }
        // The draft stays in model.forms, so returning here restores it.
        item { OutlinedButton({ model.returnToChat() }, enabled = !model.busy, content = backButtonContent) }
    }
    // Read once into a local so the dialog text and the task lambda both use the same selected
    // client.
    val chosen = selected.value
    // A selected client takes precedence over a pending registration for the dialog's title and
    // text.
    if (confirm.value || chosen != null) {
        Confirm(
            if (chosen != null) "Vincular WhatsApp" else "Registrar cliente",
            chosen?.str("name") ?: "${form.value.str("firstName")} ${form.value.str("lastName")}",
            { confirm.value = false; selected.value = null }
        ) { model.runTask { confirmTask(chosen, model, key, form, state, clients) } }
    }
}

// Sends the client a link to verify or update their data through the open chat.
private suspend fun verifyTask(model: AppModel) {
    // Sends no form data.
    model.mutateOutboundBusiness("contact_verify_link")
    model.returnToChat("Enlace de verificacion enviado al chat.")
}

// Saves the phone for this chat; the reply lists the clients that already use it, to link one.
private suspend fun saveTask(model: AppModel, form: MutableState<JSONObject>, clients: MutableState<List<JSONObject>>) {
    // Replaces the list wholesale with the reply's clients array; a reply without it yields
    // whatever arr returns for a missing key.
    clients.value = model.mutateBusiness("contact_phone_save", obj("phone" to form.value.str("phone"))).arr("clients")
}

// Links the chosen client to this chat, or registers the form as a new client. Then the draft is
// dropped, the contact state is read again and the client list is cleared.
private suspend fun confirmTask(
    chosen: JSONObject?,
    model: AppModel,
    key: String,
    form: MutableState<JSONObject>,
    state: MutableState<JSONObject?>,
    clients: MutableState<List<JSONObject>>
) {
    // A chosen client without an id sends 0, because optInt falls back to 0.
    if (chosen != null) model.mutateBusiness("contact_link", obj("clientID" to chosen.optInt("id")))
    else model.mutateBusiness("contact_register", form.value)
    model.forms.remove(key)
    // Reloading the state lets a now positive clientID show the registered section and hide the
    // new-client form.
    state.value = model.business("contact_state")
    clients.value = emptyList()
    model.notice = if (chosen != null) "WhatsApp vinculado." else "Cliente registrado."
}
