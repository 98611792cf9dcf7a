/*
 * Sends the created sale's pos record with pdf and notice, then drops the form under key. Throws
 * if created is null.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class SaleScreenCreatedSend(private val model: AppModel, private val key: String, private val created: MutableState<JSONObject?>) { suspend operator fun invoke() { val posId = saleScreenCreated(created)!!.optInt("posID"); model.sendRecord("pos", posId, listOf("pdf", "notice")); model.forms.remove(key) } }
