/*
 * Handles broadcasts according to `kind`. Kind 0 reschedules a location service's start runnable
 * when one wake action arrives.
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
        }
    }
}
