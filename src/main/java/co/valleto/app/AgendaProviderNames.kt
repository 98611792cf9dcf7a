/*
 * Index-to-label function over a provider array; out-of-range indexes yield an empty string.
 */
package co.valleto.app

import org.json.JSONArray

class AgendaProviderNames(private val providers: JSONArray) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence {
        return providers.optString(index)
    }
}
