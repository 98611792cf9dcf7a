package co.valleto.app

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

// Shows one employee action; "danger" actions get a delete icon.
class EmployeeItemsRow16(val items: List<Any?>,
        val model: AppModel,
        val values: MutableState<Any>,
        val domain: String,
        val module: String,
        val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Each entry must be a JSONObject, or this throws ClassCastException.
        val item = items[i] as JSONObject
        // Only the exact style "danger" shows the delete icon. Clicks are disabled while the model
        // is busy. The handler is rebuilt only when one of its captured inputs changes.
        ActionRow(title = str(item, "title"),icon = if (str(item, "style") == "danger") {
            Icons.Default.Delete
        } else {
            Icons.Default.ChevronRight
        },enabled = !model.busy,onClick = remember(values,model,domain,module,context,item) { { employeeActionHandler(item, model, domain, module, values, context) } })
    }
}
