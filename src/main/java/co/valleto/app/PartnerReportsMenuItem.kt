/*
 * Renders a report kind row whose click pushes a partner_report page for that kind.
 */
package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

fun PartnerReportsMenuItem(items: List<PartnerKind>, model: AppModel, companyState: MutableIntState): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val kind = items[index]
    ActionRow(kind.title, kind.icon, onClick = remember(model, kind) { { model.push(Page("partner_report", kind.title, obj("kind" to kind.id, "companyID" to companyState.intValue))) } })
}
