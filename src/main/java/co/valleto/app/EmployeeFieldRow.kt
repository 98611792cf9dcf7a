package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

// Shows one label/value entry of the employee record.
class EmployeeFieldRow(val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Each entry must be a JSONObject, or this throws ClassCastException.
        val rec = items[i] as JSONObject
        KeyValue(str(rec, "label"), str(rec, "value"))
    }
}
