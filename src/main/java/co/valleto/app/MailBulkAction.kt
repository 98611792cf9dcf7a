/*
 * Applies one bulk mail operation to every selected uid, then clears the selection, leaves
 * selection mode and increments a revision counter.
 */
package co.valleto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun mailBulkAction(
    model: AppModel,
    accountID: Int,
    folder: String,
    page: Page,
    selected: MutableState<Set<Int>>,
    selectMode: MutableState<Boolean>,
    revision: MutableIntState
) {
    // Messages already in a trash-role folder are deleted; in any other folder they are moved to
    // trash.
    val operation = if (str(page.fields, "folderRole") == "trash") "delete" else "trash"
    model.api.mutate(
        "mail_bulk_action",
        obj("accountID" to accountID, "folder" to folder, "operation" to operation, "uids" to selected.value.toList())
    )
    // This runs only after mutate returns, so if mutate throws, the selection and mode stay as
    // they were.
    selected.value = emptySet()
    selectMode.value = false
    revision.intValue += 1
}
