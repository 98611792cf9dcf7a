package co.valleto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

/**
 * Renders one record line as quantity, name and value, plus a status when inactive.
 */
private class RecordLinesItem(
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
            // Bits 0b00110000 hold the index state: 0b00100000 means changed, 0b00010000
            // unchanged.
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body is skipped only when the masked flags equal 0b10010010 and shouldExecute
        // declines.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every element must be a JSONObject; anything else throws ClassCastException.
            val line = items[index] as JSONObject
            composer.startReplaceGroup(-1356780723)
            sourceInformation(composer, "CN(line)*74@7170L97:CustomerScreens.kt#hzkmlh")
            KeyValue("${line.optInt("quantity")} x ${line.str("name")}", money(line.optDouble("value", 0.0)), composer, 0)
            // A missing active flag reads as false, so that line shows Eliminado.
            if (!line.optBoolean("active")) {
                composer.startReplaceGroup(-1983425709)
                sourceInformation(composer, "74@7301L23")
                StatusText("Eliminado", composer, 6)
            } else {
                // An empty group keeps start and end calls paired in both branches.
                composer.startReplaceGroup(-1363899130)
            }
            composer.endReplaceGroup()
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
