/*
 * Hands out the model's back action as a function reference bound to that model.
 */
package co.valleto.app

internal fun backRef(model: AppModel): () -> Unit = model::back
