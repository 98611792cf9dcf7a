/*
 * Bundles the title, value, detail text, icon and color shown on one practice card.
 */
package co.valleto.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProviderPracticeCardData(
    val title: String,
    val value: String,
    val detail: String,
    val icon: ImageVector,
    val color: Color
)
