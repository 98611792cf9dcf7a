/*
 * Loads the gift motif screen data by passing the model and every screen state holder straight to
 * giftMotifsScreenLoad.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadGiftMotifs(
    model: AppModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    categories: MutableState<List<JSONObject>>,
    category: MutableState<JSONObject?>,
    batch: MutableState<JSONObject?>
) {
    giftMotifsScreenLoad(model, loading, error, categories, category, batch)
}
