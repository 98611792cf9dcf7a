package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Renders items[index] as an internal contact row; the index must be in range.
 */
@Composable private fun LazyItemScope.InboxItemContent(items: List<JSONObject>, index: Int, model: AppModel) = InternalContactRow(model, items[index])
