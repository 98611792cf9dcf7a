/*
 * Renders a folder row for the JSON module at index, whose action pushes that module's employee
 * page.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ModuleMenuFolderItem(
    items: List<Any?>,
    index: Int,
    model: AppModel,
    domain: String,
) {
    val module = items[index] as JSONObject
    ActionRow(
        str(module, "title"),
        Icons.Default.Folder,
        action = remember(model, module, domain) {
            DomainModuleMenuAction(model, module, domain)
        }
    )
}
