/*
 * Fixed composable lambdas for the reservation provider screen are stored here as object vals, so
 * each is created once and reused. Three have a LazyItemScope receiver so they can be passed as
 * single items of a lazy list. One has a RowScope receiver for a button's content slot. None of
 * them keeps state.
 */
package co.valleto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// List items and button content shared by the reservation provider screen.
object ComposableSingletonsReservationProviderScreen {
    /**
     * No progress value is passed, so the bar is the indeterminate kind. fillMaxWidth stretches it
     * across the list item.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
    }

    /**
     * Hands a fixed heading string to SectionTitle.
     */
    internal val staffTitleItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Personal de la sede")
    }

    /**
     * The only argument passed to Empty is a fixed message string.
     */
    internal val emptyStaffItem: @Composable LazyItemScope.() -> Unit = {
        Empty("No hay PDS o practicantes con calendario y documento diario para esta sede.")
    }

    /**
     * The icon is decorative because its contentDescription is null, and the label sits 8.dp after
     * it.
     */
    internal val saveAssignmentButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null
        )
        Text(
            text = "Guardar asignacion",
            modifier = Modifier.padding(
                start = 8.dp
            )
        )
    }
}
