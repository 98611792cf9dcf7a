package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.runtime.Composable

/**
 * Each pair splits as (key, title), but openPdsPage receives title first and key second.
 */
internal fun PdsBlockAction(items: List<Pair<String, String>>, model: AppModel): @Composable LazyItemScope.(Int) -> Unit = { index -> val (key, title) = items[index]; ActionRow(title, Icons.Default.Badge, onClick = { model.openPdsPage(title, key) }) }
