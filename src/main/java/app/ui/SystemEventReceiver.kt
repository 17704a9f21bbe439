/*
 * Handles broadcasts according to `kind`. Kind 0 reschedules a location service's start runnable
 * when one wake action arrives. Kind 1 calls k() on its target. Any other kind logs the action and
 * passes true or false to the target's b(), and the target's g decides whether power, battery or
 * storage actions count.
 */
package app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bririlix.minierp.BackgroundLocationService

// `kind` selects what `target` is and how a broadcast is handled for it.
class SystemEventReceiver(val target: Any, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (kind) {
            0 -> {
                // A null intent or any other action returns here, because equals on the literal
                // treats null as unequal.
                if (!"com.bririlix.minierp.solar.SAMPLE_WAKE".equals(intent?.action)) return
                val service = target as BackgroundLocationService
                // Removing before posting collapses repeated wake broadcasts into one pending run
                // of startRunnable.
                service.handler.removeCallbacks(service.startRunnable)
                service.handler.post(service.startRunnable)
            }
            1 -> {
                (target as f.v_2).k()
            }
            else -> {
                val tracker = target as l0.a_2
                when (tracker.g) {
                    0 -> {
                        // The intent is asserted non-null and throws if it isn't; a null action
                        // stops before anything is logged.
                        val action = intent!!.action ?: return
                        e0.r_2.e().a(
                            l0.b_2.a,
                            "Received $action"
                        )
                        when (action) {
                            // The platform constants and the android.os action strings lead to the
                            // same call; any other action is logged but changes nothing.
                            Intent.ACTION_POWER_CONNECTED,
                            "android.os.action.CHARGING" -> tracker.b(true)
                            Intent.ACTION_POWER_DISCONNECTED,
                            "android.os.action.DISCHARGING" -> tracker.b(false)
                        }
                    }
                    1 -> {
                        // A null action returns before logging; the second check below guards the
                        // local copy.
                        if (intent!!.action == null) return
                        e0.r_2.e().a(
                            l0.c_2.a,
                            "Received " + intent.action
                        )
                        val action = intent.action
                        if (action == null) return
                        // Only battery okay and battery low call b(); other actions end after
                        // logging.
                        when (action) {
                            Intent.ACTION_BATTERY_OKAY -> tracker.b(true)
                            Intent.ACTION_BATTERY_LOW -> tracker.b(false)
                        }
                    }
                    else -> {
                        if (intent!!.action == null) return
                        e0.r_2.e().a(
                            l0.i_2.a,
                            "Received " + intent.action
                        )
                        val action = intent.action
                        if (action == null) return
                        // Storage OK gives b(true) and storage low gives b(false); other actions
                        // end after logging.
                        when (action) {
                            Intent.ACTION_DEVICE_STORAGE_OK -> tracker.b(true)
                            Intent.ACTION_DEVICE_STORAGE_LOW -> tracker.b(false)
                        }
                    }
                }
            }
        }
    }
}
