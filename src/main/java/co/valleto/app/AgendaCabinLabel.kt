/*
 * Row content for a cabin toggle: a power icon followed by a label chosen from the cabin's active
 * flag.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun RowScope.AgendaCabinLabel(cabin: JSONObject) {
    // The icon has no description, so the text carries the meaning.
    Icon(imageVector = Icons.Default.PowerSettingsNew, contentDescription = null)
    // A missing or non-boolean active key counts as false.
    Text(if (cabin.optBoolean("active")) "Cabina activada" else "Activar cabina", Modifier.padding(start = 8.dp))
}
