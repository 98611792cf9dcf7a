package co.valleto.app

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import co.valleto.app.ComposableSingletonsPrivacyScreen as Labels

/**
 * Privacy (Page "privacy", also from the login): the policy and, with a session, location sharing:
 * accepting saves the account's consent and starts LocationSharingManager, which sends the location
 * now and every 15 minutes; "Actualizar ahora" sends it again; "Dejar de compartir" drops the
 * consent and stops it.
 */
@Composable
fun PrivacyScreen(model: AppModel) {
    val context = LocalContext.current
    val userID = model.session?.child("user")?.optInt("id") ?: 0
    val preferences = context.getSharedPreferences("location_sharing", Context.MODE_PRIVATE)
    var sharing by remember(userID) { mutableStateOf(preferences.getBoolean("consent_$userID", false)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) {
            preferences.edit().putBoolean("consent_$userID", true).apply()
            sharing = true
            LocationSharingManager.onSession(context, model.api, userID)
        }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("La app comparte la ubicacion de este dispositivo solo si la aceptas, mientras tienes la sesion abierta, cada 15 minutos.")
        OutlinedButton({ openSite(context as FragmentActivity, "privacidad") }, Modifier.fillMaxWidth(), content = Labels.viewPolicyButtonContent)
        if (userID > 0) {
            if (sharing) {
                Text("Compartiendo ubicacion.")
                Button({ LocationSharingManager.onSession(context, model.api, userID) }, Modifier.fillMaxWidth(), content = Labels.refreshNowButtonContent)
                OutlinedButton({
                    preferences.edit().putBoolean("consent_$userID", false).apply()
                    sharing = false
                    LocationSharingManager.signOut(context)
                }, Modifier.fillMaxWidth(), content = Labels.stopSharingButtonContent)
            } else {
                Button({ ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
                    Modifier.fillMaxWidth(), content = Labels.acceptAndShareButtonContent)
            }
        }
    }
}
