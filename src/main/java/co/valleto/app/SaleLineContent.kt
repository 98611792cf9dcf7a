/*
 * Supplies the editable row for each sale line in a lazy list. Given an index, it reads that line
 * from items and shows its name, then its quantity between a minus and a plus button. Both buttons
 * call adjustQuantity with the list in lines, the displayed JSONObject itself and a step of -1 or
 * 1.
 */
package co.valleto.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal fun SaleLineContent(
    items: List<JSONObject>,
    lines: MutableState<MutableList<JSONObject>>,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val line = items[index]
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes all the leftover width, so the quantity controls stay at the row's
            // end.
            Text(
                str(line, "name"),
                modifier = Modifier.weight(1f),
            )
            // lines.value is read on tap, not at composition, so the step goes to the list the
            // state holds at that moment.
            IconButton(
                onClick = {
                    adjustQuantity(
                        lines.value,
                        line,
                        -1,
                    )
                },
            ) {
                Icon(
                    Icons.Default.Remove,
                    null,
                )
            }
            Text(str(line, "quantity"))
            IconButton(
                onClick = {
                    adjustQuantity(
                        lines.value,
                        line,
                        1,
                    )
                },
            ) {
                Icon(
                    Icons.Default.Add,
                    null,
                )
            }
        }
    }
