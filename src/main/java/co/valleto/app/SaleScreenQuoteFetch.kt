/*
 * Asks the model's sale_quote business call for a quote of fields and stores the result in quote.
 */
package co.valleto.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class SaleScreenQuoteFetch(private val model: AppModel, private val fields: JSONObject, private val quote: MutableState<JSONObject?>) { suspend operator fun invoke() { setSaleScreenQuote(quote, model.business("sale_quote", fields)) } }
