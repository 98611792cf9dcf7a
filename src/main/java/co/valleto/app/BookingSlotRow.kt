/*
 * Renders the slot at index i of items as a list row with its title, date and time. The row has an
 * "Elegir" button that writes that slot into selected, so composables reading the state see the
 * choice.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class BookingSlotRow(private val items: List<JSONObject>, private val selected: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { val slot = items[i]
        ListItem(headlineContent = { Text(str(slot, "title")) }, supportingContent = { Text("${str(slot,"date")} ${str(slot,"time")}", fontSize = 12.sp) },
            trailingContent = { TextButton(onClick = { selected.value = slot }) { Text("Elegir") } }) }
}
