/*
 * Relays biometric prompt outcomes to the activity. Success and error clear
 * biometricAuthInProgress before running the matching lambda, while a failed match only dispatches
 * a not-recognized event.
 */
package app.ui

import androidx.biometric.r_2
import app.util.AppUtils
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class BiometricAuthCallback(
    val activity: MainActivity,
    val onSuccess: () -> Unit,
    val onError: (String) -> Unit
) : AppUtils(0) {

    override fun onAuthenticationSucceeded(
        result: r_2
    ) {
        activity.biometricAuthInProgress = false
        onSuccess()
    }

    override fun onAuthenticationError(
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
