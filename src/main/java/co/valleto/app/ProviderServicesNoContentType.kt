/*
 * Content-type function that returns null for every item, whatever its value.
 */
package co.valleto.app

internal object ProviderServicesNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?) = null
}
