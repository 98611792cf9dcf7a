/*
 * Content-type lambda that returns null for every item it is given.
 */
package co.valleto.app

internal val moduleMenuDefaultContentType: (Any?) -> Nothing? = { null }
