package co.valleto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.YearMonth
import org.json.JSONObject

enum class PDSMascot { Normal, Laughing, Sleeping }

/**
 * Only All has a null type. Each other entry pairs a display label with a different type string,
 * e.g. Trip shows "Trips" but carries "Special Trip".
 */
enum class PDSCalendarFilter(val label: String, val type: String?) {
    All("All", null),
    Exam("Exams", "Exam"),
    Trip("Trips", "Special Trip"),
    College("College Days", "College Shut Down")
}

enum class PDSExamFilter(val label: String) {
    All("All Exams"),
    Past("Past"),
    NextWeek("Next Week"),
    NextMonth("Next Month"),
    Next3Months("Next 3 Months")
}

enum class PDSAssignmentFilter(val label: String, val status: String?) {
    All("All", null),
    Upcoming("Upcoming", "Upcoming"),
    Completed("Completed", "Completed")
}

/**
 * All holds exactly the union of the four single-status sets, so a status added as its own entry
 * is not part of All unless it is listed here too.
 */
enum class PDSAttendanceFilter(val label: String, val statuses: Set<String>) {
    All("All", setOf("Attended", "Absent", "Cross", "Doubt")),
    Attended("Attended", setOf("Attended")),
    Absent("Absent", setOf("Absent")),
    Cross("Cross", setOf("Cross")),
    Doubt("Doubt", setOf("Doubt"))
}

private data class PDSAnnouncementCategory(
    val key: String,
    val title: String,
    val description: String
)

private data class PDSAssistantExchange(
    val prompt: String,
    val answer: String,
    val timestamp: String
)

private data class ALNode(val question: String, val yesNode: ALNode? = null, val noNode: ALNode? = null, val result: String? = null) {
    /**
     * True only when both branches are null; a node with exactly one branch is not a leaf, so code
     * walking the tree still needs a null check on each branch.
     */
    val isLeaf: Boolean get() = yesNode == null && noNode == null
}

// Small readers and writers for the Compose state values used by the screen.
private fun readSelectedPdsJson(state: MutableState<JSONObject>): JSONObject = state.value
private fun readPdsJson(state: MutableState<JSONObject>): JSONObject = state.value

internal fun readPdsText(state: MutableState<String>): String = state.value
private fun readPdsTitle(state: MutableState<String>): String = state.value
private fun readPdsItems(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun readPdsDate(state: MutableState<String>): String = state.value
private fun readPdsStatus(state: MutableState<String>): String = state.value
private fun readPdsLabel(state: MutableState<String>): String = state.value
private fun readPdsFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePdsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPdsNote(state: MutableState<String>): String = state.value

internal fun readPdsCode(state: MutableState<String>): String = state.value
private fun readPdsMonth(state: MutableState<YearMonth>): YearMonth = state.value

/**
 * intValue reads the primitive Int without boxing.
 */
internal fun readPdsIndex(state: MutableIntState): Int = state.intValue

private fun readPdsEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writePdsEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPdsDetail(state: MutableState<JSONObject>): JSONObject = state.value


internal fun readPdsKey(state: MutableState<String>): String = state.value

private fun readPdsSummary(state: MutableState<JSONObject>): JSONObject = state.value
