package co.valleto.app

import androidx.compose.runtime.MutableState

internal suspend fun loadChatSearchResults(
    model: AppModel, typeState: MutableState<String>, searchState: MutableState<String>,
    branchState: MutableState<String>, resultsState: MutableState<List<Conversation>>
) {
    val api = model.api
    // The query is trimmed; the branch value must be an integer string, or toInt throws.
    val params = obj("searchType" to typeState.value, "query" to searchState.value.trim(), "branchID" to branchState.value.toInt())
    val json = api.request("chat_search", params)
    resultsState.value = arr(json, "conversations").map { Conversation.whatsapp(it) }
}
