/*
 * Renders a wallet row for the JSON module at index, whose action checks administration access
 * before opening bold_transfers.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ModuleMenuWalletItem(
    items: List<Any?>,
    index: Int,
    model: AppModel,
) {
    // The item at this index must be a JSONObject, or the cast throws.
    val module = items[index] as JSONObject
    ActionRow(
        str(module, "title"),
        Icons.Default.AccountBalanceWallet,
        action = remember(model, module) { ModuleAccessMenuAction(model, module) }
    )
}
