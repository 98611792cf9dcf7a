/*
 * Shows and edits which providers are assigned to one reservation, loading a JSON context from the
 * agenda API or the business API depending on the page's "agenda" field. Three pieces of
 * remembered state drive the screen: the loaded context, the set of selected provider IDs and a
 * loading flag. The load effect fills them, row clicks change the selection, and the confirmation
 * dialog sends the sorted selection and then replaces context and selection with the server's
 * reply. A 409 failure on either load or save clears the context and invalidates reservation
 * eligibility before the error is reported.
 */
package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ReservationProviderScreen(model: AppModel, page: Page) {
    // optInt yields 0 when "recordID" is absent, so the load still runs, using ID 0.
    val reservationID = page.fields.optInt("recordID")
    val agendaMode = page.fields.optBoolean("agenda")
    // Serves as the whole request in agenda mode and as the base that the save payload is merged
    // into.
    val sourceContext = obj("recordID" to reservationID, "cityID" to page.fields.str("cityID"))
    val context = remember { mutableStateOf<JSONObject?>(null) }
    val selected = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val initialLoading = remember { mutableStateOf(true) }
    var confirmSave by remember { mutableStateOf(false) }

    // Reruns only when reservationID changes; a change of agendaMode alone does not reload.
    LaunchedEffect(reservationID) {
        initialLoading.value = true
        try {
            val response = if (agendaMode) model.api.request(
                "agenda_provider_context", sourceContext
            ) else model.business(
                "reservation_provider_context", obj("recordID" to reservationID)
            )
            context.value = response
            // Starts the selection from the server's "selected" flags, so the screen opens showing
            // the current assignment.
            selected.value = response.arr("providers").filter { it.optBoolean("selected") }
                .map { it.optInt("id") }.toSet()
        } catch (exception: Exception) {
            // A 409 clears the context, which removes the list, the save button and the dialog;
            // other failures keep whatever context was already shown.
            if (exception is ApiFailure && exception.status == 409) {
                context.value = null
                model.invalidateReservationEligibility()
            }
            model.report(exception)
        } finally {
            // In finally, so the loading row disappears after both success and failure.
            initialLoading.value = false
        }
    }

    val loaded = context.value
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // During a reload the previous context stays set, so the spinner row and the old content
        // can appear together.
        if (initialLoading.value) item(content = ComposableSingletonsReservationProviderScreen.loadingItem)
        if (loaded != null) {
            item {
                Text(loaded.str("serviceName"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                KeyValue("Sede", loaded.str("branchName"))
                KeyValue("Reserva", providerAssignmentDate(loaded.str("startsAt")))
                KeyValue("Prestadoras requeridas", loaded.optInt("requiredProviders").toString())
            }
            // The banner appears only for a non-blank message and takes the error colour and lock
            // icon when "locked" is true.
            if (loaded.str("statusMessage").isNotBlank()) item {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = if (loaded.optBoolean("locked")) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                        Icon(
                            if (loaded.optBoolean("locked")) Icons.Default.Lock else Icons.Default.Info,
                            null
                        )
                        Text(loaded.str("statusMessage"), Modifier.padding(start = 8.dp))
                    }
                }
            }
            item { HorizontalDivider(); Text("Selecciona las prestadoras", fontWeight = FontWeight.Bold) }
            val providers = loaded.arr("providers")
            if (providers.isEmpty()) item(content = ComposableSingletonsReservationProviderScreen.emptyStaffItem)
            items(providers, key = { it.optInt("id") }) { provider ->
                val id = provider.optInt("id")
                val isSelected = id in selected.value
                // A row is clickable only when the context allows editing and the provider is
                // eligible or already selected, so an ineligible selected provider can be removed
                // but never added.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(
                            enabled = loaded.optBoolean("canEdit") && (provider.optBoolean("eligible") || isSelected)
                        ) {
                            // With requiredProviders 1, clicking B while {A} is selected gives
                            // {B}; with 2 and {A, B} selected, clicking C keeps {A, B} and shows
                            // the error; clicking a selected row removes it.
                            selected.value = when {
                                isSelected -> selected.value - id
                                loaded.optInt("requiredProviders") == 1 -> setOf(id)
                                // If requiredProviders is 0 this branch catches every unselected
                                // click, so nothing can be added.
                                selected.value.size >= loaded.optInt("requiredProviders") -> {
                                    model.error = "Desmarca una prestadora antes de seleccionar otra."
                                    selected.value
                                }
                                else -> selected.value + id
                            }
                        }
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        if (isSelected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                        null,
                        tint = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Column(Modifier.weight(1f)) {
                        Text(provider.str("name"), fontWeight = FontWeight.Bold)
                        Text(provider.str("role"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Eligible providers get a fixed verified line in green; others show the
                        // server's "reason" in the error colour.
                        Text(
                            if (provider.optBoolean("eligible")) "Calendario y documento diario verificados" else provider.str("reason"),
                            color = if (provider.optBoolean("eligible")) Color(0xFF238347) else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                HorizontalDivider()
            }
            // Counts selected IDs against requiredProviders, the same figure the save button
            // compares.
            item {
                Text(
                    "Seleccionadas: ${selected.value.size} de ${loaded.optInt("requiredProviders")}. La agenda solo debe existir para el dia; no tiene que cubrir la hora de la reserva.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            item {
                // Rebuilt from the current context, so it follows the reply after each load or
                // save.
                val eligibleIDs = loaded.arr("providers")
                    .filter { it.optBoolean("eligible") }
                    .map { it.optInt("id") }
                    .toSet()
                // Enabled only when editing is allowed, exactly requiredProviders IDs are
                // selected, every one of them is eligible and the model is not busy; with 2
                // required and {3, 7} selected where 7 is ineligible, it stays disabled.
                Button(
                    onClick = { confirmSave = true },
                    enabled = loaded.optBoolean("canEdit") &&
                        selected.value.size == loaded.optInt("requiredProviders") &&
                        selected.value.all { it in eligibleIDs } &&
                        !model.busy,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsReservationProviderScreen.saveAssignmentButtonContent
                )
            }
        }
    }

    // Needs a loaded context as well, so clearing the context after a 409 also closes the dialog.
    if (confirmSave && loaded != null) {
        Confirm(
            "Guardar asignacion",
            "Las personas agregadas o retiradas recibiran una sola notificacion que abre Servicios activos.",
            { confirmSave = false },
            { model.runTask {
                try {
                    // Adds the selected IDs in ascending order, the revision from the context that
                    // was on screen and confirmed=true to the recordID and cityID from
                    // sourceContext.
                    val payload = sourceContext.merged(obj("providerIDs" to selected.value.sorted(), "revision" to loaded.str("revision"), "confirmed" to true))
                    val response = if (agendaMode) model.api.mutate(
                        "agenda_provider_assign", payload
                    ) else model.mutateBusiness("reservation_provider_assign", payload)
                    // The reply replaces the context and the selection in the same way as the
                    // initial load.
                    context.value = response
                    selected.value = response.arr("providers").filter { it.optBoolean("selected") }
                        .map { it.optInt("id") }.toSet()
                    // Falls back to a fixed notice when the server's message is blank.
                    model.notice = response.str("message").ifBlank { "Asignacion guardada." }
                    // Eligibility is invalidated after a successful save as well as after a 409.
                    model.invalidateReservationEligibility()
                } catch (exception: Exception) {
                    if (exception is ApiFailure && exception.status == 409) {
                        context.value = null
                        model.invalidateReservationEligibility()
                    }
                    model.report(exception)
                }
            } }
        )
    }
}

/**
 * Turns "YYYY-MM-DDTHH:MM:SS" into "YYYY-MM-DD HH:MM" by replacing every 'T' with a space and
 * keeping the first 16 characters; shorter strings are returned whole.
 */
private fun providerAssignmentDate(value: String): String = value.replace('T', ' ').take(16)
