package co.valleto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The open chat's customer panel: CustomerScreen under a bar with "Actualizar cliente", which
 * loads it again from the start, and "Cerrar panel".
 */
@Composable
fun CustomerDrawer(model: AppModel, modifier: Modifier, onClose: () -> Unit) {
    val revision = remember { mutableIntStateOf(0) }
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            IconButton({ revision.intValue += 1 }, content = CustomerDrawerComposables.refreshIconLambda)
            IconButton(onClose, content = CustomerDrawerComposables.closeIconLambda)
        }
        key(revision.intValue) { CustomerScreen(model) }
    }
}
