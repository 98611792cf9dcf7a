/*
 * Maps any throwable to the text a screen shows, choosing the text by the throwable's type.
 */
package co.valleto.app

import java.io.IOException

/** The text shown for a failure: the server's message, a connection notice, or a general one. */
fun Throwable.appErrorMessage(): String = when (this) {
    is ApiFailure -> message
    is IOException -> "No fue posible conectar. Verifica internet e intenta de nuevo."
    else -> "Ocurrio un error inesperado. Intenta de nuevo."
}

/**
 * Without this JvmName, both functions would compile to the same static JVM signature.
 */
@JvmName("appErrorMessageOf")
fun appErrorMessage(e: Throwable): String = e.appErrorMessage()
