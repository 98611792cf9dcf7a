package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Reused instances keep slot parameters equal so Compose can skip them, and reassigning a var
 * field reaches every later caller. The reconnect and backspace icons stand alone, so their
 * content description is their only label. Icons paired with text pass null instead. The leading
 * space in " Rechazar" separates the text from its icon, since no padding is set.
 */
internal object PhoneScreenSingletons {
  // Lambdas cached and reused by PhoneScreen.kt
  // The following lambdas are cached and reused across multiple compositions.
@JvmField var reconnectIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = "Reconectar")
  }

// The following lambdas are cached and reused across multiple compositions.
  @JvmField var headsetButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Headset, contentDescription = null)
    Text("Auricular / Bluetooth")
  }

// The following lambdas are cached and reused across multiple compositions.
  @JvmField var numberLabel: @Composable () -> Unit = {
    Text("Numero o extension")
  }

// The following lambdas are cached and reused across multiple compositions.
  @JvmField var backspaceIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Backspace, contentDescription = "Borrar digito")
  }

// The following lambdas are cached and reused across multiple compositions.
  @JvmField var rejectButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.CallEnd, contentDescription = null)
    Text(" Rechazar")
  }

// The following lambdas are cached and reused across multiple compositions.
  @JvmField var ongoingCallPermissionButtonContent: @Composable RowScope.() -> Unit = {
    Text("Permitir aviso de llamada en curso")
  }
}
