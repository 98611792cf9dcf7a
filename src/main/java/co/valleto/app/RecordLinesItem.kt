/*
 * Shows one record line as "quantity x name" beside its money value, with a label on inactive
 * lines.
 */
package co.valleto.app

import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RecordLinesItem(line: JSONObject) {
    KeyValue("${line.optInt("quantity")} x ${line.str("name")}", money(line.optDouble("value", 0.0)))
    // A missing "active" key reads as false, so such lines also get the label.
    if (!line.optBoolean("active")) {
        StatusText("Eliminado")
    }
}
