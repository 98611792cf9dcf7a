package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProviderServiceFinish(
    private val row: JSONObject,
    private val detail: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // Same as opening details, but the stored row carries "finish" = true.
        detail.value = merged(row, obj("finish" to true))
    }
}
