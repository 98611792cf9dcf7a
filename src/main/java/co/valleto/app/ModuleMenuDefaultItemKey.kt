/*
 * Private item-key lambda that returns null for any item given.
 */
package co.valleto.app

private val moduleMenuDefaultItemKey: (Any?) -> Nothing? = { null }
