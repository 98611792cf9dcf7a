package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

/**
 * Renders one payment row as type name and date, with the value.
 */
private class RecordPaymentsItem(
    private val items: List<Any?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark the scope and index parameters as changed or unchanged for recomposition skipping
        if (dirty and 0b0110 == 0) {
            // Bits 0b0110 hold the scope state: 0b0100 means changed, 0b0010 unchanged.
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (dirty and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body is skipped only when the masked flags equal 0b10010010 and shouldExecute
        // declines.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every element must be a JSONObject; anything else throws ClassCastException.
            val payment = items[index] as JSONObject
            composer.startReplaceGroup(-363218959)
            sourceInformation(composer, "CN(p)*76@7419L95:CustomerScreens.kt#hzkmlh")
            // A missing type reads as 0 and a missing value as 0.0 before formatting.
            KeyValue("${paymentName(payment.optInt("type"))} ${payment.str("date")}", money(payment.optDouble("value", 0.0)), composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
