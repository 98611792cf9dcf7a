package co.valleto.app

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay
import org.json.JSONObject

// Flips the item's ON/OFF state, waits briefly, then bumps the revision so the report reloads.
suspend fun reportControlToggle(
    model: AppModel,
    input: JSONObject,
    item: JSONObject,
    revision: MutableIntState,
) {
    // Any state other than exactly "ON", including a missing one, sends "ON".
    model.api.request(
        "app_control_set",
        obj(
            "city" to str(input, "city"),
            "command" to str(item, "id"),
            "value" to if (str(item, "state") == "ON") "OFF" else "ON",
        ),
    )
    delay(1_500)
    // If the request throws, the revision is not bumped.
    revision.intValue = revision.intValue + 1
}
