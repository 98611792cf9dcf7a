package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once, so every recomposition gets the same instance and Compose can skip
 * that slot. Since the fields are var, reassigning one changes every later use. The check icon
 * needs no description because the text beside it labels the button.
 */
internal object ManualPaymentScreenSingletons {
  // Lambdas cached and reused by ManualPaymentScreen.kt
  // The following lambdas are cached and reused across multiple compositions.
@JvmField var doneButtonContent: @Composable RowScope.() -> Unit = {
    Text("Listo")
  }

// The following lambdas are cached and reused across multiple compositions.
  @JvmField var referenceLabel: @Composable () -> Unit = {
    Text("Referencia")
  }

// The following lambdas are cached and reused across multiple compositions.
  @JvmField var amountLabel: @Composable () -> Unit = {
    Text("Valor en COP")
  }

// The following lambdas are cached and reused across multiple compositions.
  @JvmField var saveButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Check,
        contentDescription = null
    )

    Text(
        text = "Guardar pago",
        modifier = Modifier.padding(start = 8.dp)
    )
  }
}
