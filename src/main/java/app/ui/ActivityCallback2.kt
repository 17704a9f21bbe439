/*
 * Runs a billing or biometric follow-up chosen by an integer kind and called as a function with no
 * arguments. Kinds 2 and 3 clear purchaseBusy before showing a status message. Any kind outside 0
 * to 5 behaves like kind 0. The result is Unit, except that kind 4 returns a new PaymentManager
 * and kind 5 returns the value of its block's last call.
 */
package app.ui

import app.prefs.PrefsReader
import app.security.KeyStoreHelper
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class ActivityCallback2(
    private val activity: MainActivity,
    private val kind: Int
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> {
            activity.startBiometricLogin()
            Unit
        }
        1 -> {
            activity.showBillingStatus(activity.getString(R.string.payment_returned), false, true)
            Unit
        }
        2 -> {
            activity.purchaseBusy = false
            activity.showBillingStatus(activity.getString(R.string.payment_success_updating), true, false)
            Unit
        }
        3 -> {
            activity.purchaseBusy = false
            activity.showBillingStatus(activity.getString(R.string.payment_verify_failed), true, false)
            Unit
        }
        4 -> {
            PaymentManager(activity)
        }
        5 -> {
            KeyStoreHelper(activity).run {
                prepare()
                PrefsReader.create(activity, build())
            }
        }
        else -> {
            activity.startBiometricLogin()
            Unit
        }
    }
}
