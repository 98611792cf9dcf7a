package co.valleto.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject
import co.valleto.app.ComposableSingletonsMainActivityKt as Labels

/**
 * The menu: the update card, the entries the session's access allows, the server's modules
 * (folders by domain, wallets), the reports and control cities, settings and sign-out.
 */
@Composable
fun MenuScreen(model: AppModel) {
    val context = LocalContext.current
    var menu by remember { mutableStateOf(JSONObject()) }
    var confirming by remember { mutableStateOf(false) }
    LaunchedEffect(model.session) {
        try { menu = model.api.request("app_modules") } catch (error: Exception) { model.report(error) }
    }
    val access = model.access
    val wallets = arr(menu, "wallets")
    val cities = arr(menu, "cities")
    LazyColumn {
        model.availableUpdate?.let { policy ->
            item {
                Card(Modifier.clickable { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(str(policy, "url")))) } }) {
                    ListItem(headlineContent = updateAvailableTitle, leadingContent = updateAvailableIcon, trailingContent = openInNewIcon)
                }
            }
        }
        if (access.optBoolean("mail")) item { ActionRow("Correo", Icons.Default.Mail) { model.push(Page("mail", "Correo")) } }
        if (access.optBoolean("agenda")) item { ActionRow("Agenda", Icons.Default.Event) { model.push(Page("agenda", "Agenda")) } }
        if (access.optBoolean("gallery")) item { ActionRow("Galeria", Icons.Default.PhotoLibrary) { model.push(Page("gallery", "Galeria")) } }
        if (child(access, "pds").let { pds -> pds.keys().asSequence().any { pds.optBoolean(it) } }) item {
            ActionRow("PDS", Icons.Default.Badge) { model.push(Page("pds", "PDS")) }
        }
        for (domain in arr(menu, "domains")) {
            val modules = arr(domain, "modules")
            item { SectionTitle(str(domain, "title")) }
            items(modules.size, ModuleMenuFolderKey({ "${str(domain, "id")}:${str(it as JSONObject, "id")}" }, modules),
                ModuleMenuFolderContentType(moduleMenuDefaultContentType, modules)) { index -> ModuleMenuFolderItem(modules, index, model, str(domain, "id")) }
        }
        items(wallets.size, ModuleMenuWalletKey({ "wallet:${str(it as JSONObject, "id")}" }, wallets),
            ModuleMenuWalletContentType(moduleMenuDefaultContentType, wallets)) { index -> ModuleMenuWalletItem(wallets, index, model) }
        items(arr(menu, "reports")) { report -> ActionRow(str(report, "title"), Icons.Default.Assessment, action = remember(report) { ReportMenuAction(model, str(report, "title"), str(report, "id")) }) }
        items(cities.size, ModuleMenuCityKey({ "city:${str(it as JSONObject, "id")}" }, cities),
            ModuleMenuCityContentType(moduleMenuDefaultContentType, cities)) { index ->
            ActionRow(str(cities[index], "name"), Icons.Default.LocationCity, action = remember(cities[index]) { CityStateMenuAction(model, cities[index]) })
        }
        if (access.optBoolean("partnerReports")) item { ActionRow("Reportes de socios", Icons.Default.Insights) { model.push(Page("partner_reports", "Reportes de socios")) } }
        item { ActionRow("Ajustes", Icons.Default.Settings) { model.push(Page("settings", "Ajustes")) } }
        item { ActionRow("Cerrar sesion", Icons.AutoMirrored.Filled.Logout, enabled = !model.busy) { confirming = true } }
    }
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false }, title = { Text("Cerrar sesion") },
            text = { Text("Se cerrara la sesion en este dispositivo.") },
            confirmButton = { TextButton({ confirming = false; model.logout() }, content = Labels.confirmButtonContent) },
            dismissButton = { TextButton({ confirming = false }, content = Labels.backButtonContent) },
        )
    }
}
