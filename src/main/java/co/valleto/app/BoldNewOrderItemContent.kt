/*
 * Renders one recipient of the new-order lazy list as a full-width clickable card whose body is
 * drawn by BoldNewOrderRecipientContent with the shared recipients list; tapping it turns on
 * addingRecipient and sets editingRecipient to that recipient.
 */
package co.valleto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

internal class BoldNewOrderItemContent(
    private val items: List<BoldDraftRecipient>,
    private val addingRecipient: MutableState<Boolean>,
    private val editingRecipient: MutableState<BoldDraftRecipient?>,
    private val recipients: SnapshotStateList<BoldDraftRecipient>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must lie within items.
        val recipient = items[index]
        // Keyed on recipient, so the same click lambda is reused across recompositions until
        // another recipient occupies this index.
        val onClick = remember(recipient) {
            { addingRecipient.value = true; editingRecipient.value = recipient }
        }
        ElevatedCard(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            content = { BoldNewOrderRecipientContent(recipient, recipients)(this) },
        )
    }
}
