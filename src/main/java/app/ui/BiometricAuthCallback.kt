/*
 * Relays biometric prompt outcomes to the activity. Success and error clear
 * biometricAuthInProgress before running the matching lambda, while a failed match only dispatches
 * a not-recognized event.
 */
package app.ui

import androidx.biometric.BiometricPrompt
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class BiometricAuthCallback(
    val activity: MainActivity,
    val onSuccess: () -> Any?,
    val onError: (String) -> Unit
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(
        result: BiometricPrompt.AuthenticationResult
    ) {
        activity.biometricAuthInProgress = false
        onSuccess()
    }

    override fun onAuthenticationError(
        errorCode: Int,
        errString: CharSequence
    ) {
        activity.biometricAuthInProgress = false
        onError(errString.toString())
    }

    /**
     * Leaves biometricAuthInProgress set, so the attempt still counts as running.
     */
    override fun onAuthenticationFailed() {
        activity.dispatchBiometricEvent(
            activity.getString(
                R.string.biometric_not_recognized
            ),
            false
        )
    }
}
