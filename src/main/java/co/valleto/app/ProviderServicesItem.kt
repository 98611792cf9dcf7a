/*
 * Renders one provider-service row in a lazy list, taking the row's index rather than the row
 * itself. invoke reads that JSONObject from items and wraps ProviderServiceRow in a full-width
 * surface with rounded corners. The model, started, detail and status values are passed through to
 * the row unchanged.
 */
package co.valleto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ProviderServicesItem(
    private val items: List<JSONObject>,
    private val model: AppModel,
    private val started: JSONObject,
    private val detail: MutableState<JSONObject?>,
    private val status: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the caller's item count must match items.size.
        val row = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            tonalElevation = 1.dp
        ) {
            ProviderServiceRow(row, model, started, detail, status)
        }
    }
}
