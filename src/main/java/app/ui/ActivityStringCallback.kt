/*
 * Handles a string from a callback: kind 0 ignores the string and continues without biometrics,
 * and every other kind forwards it as a failed biometric event.
 */
package app.ui

import com.bririlix.minierp.MainActivity

class ActivityStringCallback(
    private val activity: MainActivity,
    private val kind: Int
) : (String) -> Unit {
    override fun invoke(value: String) {
        when (kind) {
            0 -> {
                activity.loadHome()
            }
            1 -> {
                activity.dispatchBiometricEvent(value, false)
            }
            else -> {
                activity.dispatchBiometricEvent(value, false)
            }
        }
    }
}
