/*
 * Draws a send icon whose content description is Enviar followed by the motif name.
 */
package co.valleto.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun SendIconContent(motif: JSONObject) {
    Icon(Icons.Default.Send, "Enviar ${str(motif, "name")}")
}
