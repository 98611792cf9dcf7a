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
class EmployeeActionRow(val items: List<Any?>,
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

/**
 * Runs one action of an employee module page: it is sent with the page's domain and module and the
 * current form values; the action's id goes as actionID, since the transport's own "action" field
 * would overwrite a field of that name. A reply carrying a documentURL opens that document; a reply message becomes
 * the notice.
 */
internal fun employeeActionHandler(item: JSONObject, model: AppModel, domain: String, module: String, values: MutableState<Any>, context: Context) {
    model.runTask {
        val result = model.api.mutate(
            "employee_action",
            obj("domain" to domain, "module" to module, "actionID" to str(item, "id"), "values" to values.value)
        )
        val url = str(result, "documentURL")
        if (url.isNotBlank()) MediaFiles.view(context, MediaFiles.document(context, url, "${str(item, "id")}.pdf"))
        model.notice = str(result, "message").takeIf(String::isNotBlank)
    }
}
