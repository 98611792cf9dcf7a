/*
 * Keeps a user id, username and password in a private SharedPreferences file named
 * biometric_login, and hands them to a caller after a successful BiometricPrompt. save writes the
 * three keys, credential reads them back, and clear empties the file. authenticate looks the
 * credential up first, so no prompt is built when nothing is saved.
 */
package co.valleto.app

import android.app.Application
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** The account a biometric login signs in with. */
data class BiometricCredential(val userID: Int, val username: String, val password: String)

/**
 * Keeps one saved credential in the app's private preferences and releases it only after a
 * successful biometric prompt.
 */
class BiometricLogin(private val application: Application) {
    /**
     * This is a getter, so every use calls getSharedPreferences again instead of holding one
     * instance.
     */
    private val preferences get() = application.getSharedPreferences("biometric_login", Context.MODE_PRIVATE)

    /** True when the device has enrolled strong or weak biometrics. */
    val available: Boolean
        get() = BiometricManager.from(application).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    /** The saved credential, or null when none is saved. */
    fun credential(): BiometricCredential? {
        // A missing id reads as 0 and fails the id > 0 check, so a partly saved credential returns
        // null.
        val id = preferences.getInt("userID", 0)
        val username = preferences.getString("username", null)
        val password = preferences.getString("password", null)
        return if (id > 0 && username != null && password != null) BiometricCredential(id, username, password) else null
    }

    /** Saves the credential that a later biometric prompt releases. */
    fun save(credential: BiometricCredential) {
        // The three keys go in one edit, and apply writes them asynchronously.
        preferences.edit().putInt("userID", credential.userID).putString("username", credential.username).putString("password", credential.password).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * Shows the biometric prompt and hands the saved credential to onSuccess once it succeeds.
     * Without a saved credential, or when the prompt fails with an error, onError gets the text.
     */
    fun authenticate(activity: FragmentActivity, onSuccess: (BiometricCredential) -> Unit, onError: (String) -> Unit) {
        // Returning onError's Unit ends authenticate here, before any prompt is created.
        val saved = credential() ?: return onError("Activa el ingreso con biometria desde Ajustes.")
        // The main executor runs both callbacks, so onSuccess and onError are called on the main
        // thread.
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess(saved)
            // onAuthenticationFailed is not overridden, so only errors reach onError, including
            // the Cancel button.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
        })
        // BIOMETRIC_WEAK matches the check in available. A negative button text is required
        // because device credentials are not among the allowed authenticators.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Ingresar con biometria")
                .setNegativeButtonText("Cancelar")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build()
        )
    }
}
