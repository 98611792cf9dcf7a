package co.valleto.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import co.valleto.app.ComposableSingletonsMainActivityKt as Labels

/** The start: hands intents to the model and shows the app root. */
class MainActivity : FragmentActivity() {
    private val model: AppModel by viewModels { viewModelFactory { initializer { AppModel(application) } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model.route(intent)
        // Refreshes while signed in and started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                snapshotFlow { model.session != null }.collectLatest { signedIn -> if (signedIn) refreshLoop(model) }
            }
        }
        setContent {
            val dark = when (model.appearance) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) { AppRoot(model, this) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        model.route(intent)
    }
}

private val tabs = listOf("home" to "Inicio", "whatsapp" to "WhatsApp", "internal" to "Interno", "phone" to "Telefono", "menu" to "Menu")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot(model: AppModel, activity: FragmentActivity) {
    val session = model.session
    when {
        model.starting -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        model.requiredUpdate != null -> UpdateCard(model.requiredUpdate!!, true, activity)
        session == null && model.pages.lastOrNull()?.kind == "privacy" -> { BackHandler(true, backRef(model)); PrivacyScreen(model) }
        session == null -> LoginScreen(model, activity)
        else -> {
            BackHandler(model.pages.isNotEmpty() || model.conversation != null, backRef(model))
            val page = model.pages.lastOrNull()
            val chat = model.conversation
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text(page?.title ?: chat?.title ?: tabs.first { it.first == model.tab }.second) },
                        navigationIcon = { if (page != null || chat != null) IconButton(backRef(model), content = Labels.backIcon) },
                    )
                },
                bottomBar = {
                    NavigationBar {
                        tabs.filter { Access.permittedTab(model.access, it.first) }.forEach { (tab, label) ->
                            val count = when (tab) { "whatsapp" -> model.whatsappCount; "internal" -> model.internalCount
                                "menu" -> model.mailCount; "home" -> model.providerCount; else -> 0 }
                            NavigationBarItem(
                                selected = model.tab == tab, onClick = { model.selectTab(tab) }, icon = { TabIcon(tab, label) },
                                label = { BadgedBox(badge = { if (count > 0) Badge { Text("$count") } }) { Text(label) } },
                            )
                        }
                    }
                },
            ) { padding ->
                Column(Modifier.padding(padding).fillMaxSize()) {
                    model.availableUpdate?.let { UpdateCard(it, false, activity) }
                    model.notice?.let { MessageBanner(it, Color(0xFF2E7D32), Labels.closeNoticeIcon) { model.notice = null } }
                    model.error?.let { MessageBanner(it, MaterialTheme.colorScheme.error, Labels.closeErrorIcon) { model.error = null } }
                    Box(Modifier.weight(1f)) {
                        when {
                            page != null -> PageHost(model, page)
                            chat != null -> ChatScreen(model, chat)
                            model.tab == "whatsapp" -> WhatsAppInboxScreen(model)
                            model.tab == "internal" -> InternalInboxScreen(model)
                            model.tab == "phone" && model.phone != null -> PhoneScreen(model, model.phone)
                            model.tab == "home" && model.access.child("provider").optBoolean("enabled") -> ProviderPortalScreen(model)
                            model.tab == "home" -> MenuScreen(model)
                            model.tab == "menu" -> MenuScreen(model)
                            else -> Empty(tabs.first { it.first == model.tab }.second)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TabIcon(tab: String, label: String) = when (tab) {
    "phone" -> Labels.phoneTabIcon()
    else -> Icon(when (tab) { "whatsapp" -> Icons.Default.Chat; "internal" -> Icons.Default.Forum; "menu" -> Icons.Default.Menu; else -> Icons.Default.Home }, label)
}

/** One branch per Page kind whose screen exists. */
@Composable
private fun PageHost(model: AppModel, page: Page) {
    when (page.kind) {
        "agenda" -> AgendaScreen(model, page)
        "agenda_detail" -> AgendaDetailScreen(model, page)
        "availability" -> AvailabilityScreen(model)
        "bold_transfer_history" -> BoldTransferHistoryScreen(model, page)
        "bold_transfer_new" -> BoldNewOrderScreen(model, page)
        "bold_transfer_order" -> BoldTransferOrderScreen(model, page)
        "bold_transfers" -> BoldTransfersScreen(model, page)
        "booking" -> BookingScreen(model, page)
        "contact" -> ContactScreen(model, page.fields.optBoolean("linkOnly"))
        "employee" -> EmployeeScreen(model, page)
        "extension_directory" -> ExtensionDirectoryScreen(model)
        "gallery" -> GalleryScreen(model, page)
        "gift" -> GiftForm(model, page)
        "gift_motifs" -> GiftMotifsScreen(model)
        "invoice_profile" -> InvoiceProfileScreen(model)
        "invoice_reissue" -> InvoiceReissueScreen(model, page)
        "mail" -> MailScreen(model, page)
        "mail_compose" -> MailComposeScreen(model, page)
        "mail_message" -> MailMessageScreen(model, page)
        "mail_signature" -> MailSignatureScreen(model, page)
        "manual_payment" -> ManualPaymentScreen(model, page)
        "partner_report" -> PartnerReportScreen(model, page)
        "partner_reports" -> PartnerReportsMenuScreen(model)
        "pds" -> PDSScreen(model, page)
        "plans" -> PlansScreen(model)
        "privacy" -> PrivacyScreen(model)
        "provider_calendar" -> ProviderCalendarScreen(model, page)
        "provider_period" -> ProviderSignatureScreen(model, page)
        "provider_services" -> ProviderServicesScreen(model, page)
        "quick" -> QuickScreen(model)
        "record" -> RecordScreen(model, page)
        "report" -> ReportScreen(model, page)
        "reservation_providers" -> ReservationProviderScreen(model, page)
        "sale" -> SaleScreen(model)
        "service_change" -> ServiceChangeScreen(model, page)
        "settings" -> SettingsScreen(model)
        "unified_content" -> UnifiedContentScreen(model)
        else -> Empty(page.title)
    }
}

@Composable
private fun MessageBanner(text: String, color: Color, close: @Composable () -> Unit, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = color)
        IconButton(onClose, content = close)
    }
}

/** The required update fills the screen; an available one is a card above the content. "Actualizar" opens the policy's link. */
@Composable
private fun UpdateCard(policy: org.json.JSONObject, required: Boolean, activity: FragmentActivity) {
    Card(Modifier.fillMaxWidth().padding(12.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (required) "Actualizacion requerida" else "Actualizacion disponible", style = MaterialTheme.typography.titleMedium)
            Text(policy.str("message").ifBlank { if (required) "Instala la nueva version para continuar." else "Hay una nueva version de la app." })
            Button({ runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policy.str("url")))) } }, content = Labels.updateButtonContent)
        }
    }
}

@Composable
private fun LoginScreen(model: AppModel, activity: FragmentActivity) {
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = Labels.usernameLabel, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = Labels.passwordLabel, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        Button({ model.login(username, password) }, Modifier.fillMaxWidth(), enabled = !model.busy && username.isNotBlank() && password.isNotBlank(),
            content = Labels.loginButtonContent)
        if (model.biometric.available && model.biometric.credential() != null) {
            OutlinedButton({
                model.biometric.authenticate(activity, { model.loginWithBiometric(it) { model.biometric.clear() } }, { model.error = it })
            }, Modifier.fillMaxWidth(), enabled = !model.busy, content = Labels.biometricLoginButtonContent)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton({ model.push(Page("privacy", "Privacidad")) }, content = Labels.privacyButtonContent)
            TextButton({ openSite(activity, "soporte") }, content = Labels.supportButtonContent)
        }
    }
}

internal fun openSite(activity: FragmentActivity, path: String) {
    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Api.ENDPOINT.substringBefore("/app/") + "/$path"))) }
}
