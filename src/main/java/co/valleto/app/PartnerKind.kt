/*
 * Describes one partner report kind; the dates and year flags default to false.
 */
package co.valleto.app

import androidx.compose.ui.graphics.vector.ImageVector

data class PartnerKind(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val dates: Boolean = false,
    val year: Boolean = false,
)
