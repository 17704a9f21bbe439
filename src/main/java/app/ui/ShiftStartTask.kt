/*
 * Decides whether the service tracks now from an enable flag and a start/end window. It then
 * either stops sampling and shows a waiting notice, or stores the window, schedules sampleRunnable
 * for its end and starts sampling.
 */
package app.ui

import com.bririlix.minierp.BackgroundLocationService

class ShiftStartTask(
    val service: BackgroundLocationService,
    val enabled: Boolean,
    val startMillis: Long,
    val endMillis: Long,
    unused: Long,
    val label: String,
    val shiftType: String
) : Runnable {
    override fun run() {
        if (service.destroyed) return
        // The window is half-open: with start 1000 and end 2000, now 1000 tracks and now 2000
        // doesn't, and a start of 0 or less never tracks.
        service.tracking = enabled && startMillis > 0 && System.currentTimeMillis() >= startMillis && System.currentTimeMillis() < endMillis
        // Clearing first leaves at most one pending sampleRunnable, whichever branch runs.
        service.handler.removeCallbacks(service.sampleRunnable)
        if (!service.tracking) {
            service.windowEnd = 0
            service.stopSampling()
            service.showNotice(if ("non_standard_shift" == shiftType) "شیفت جاری برای ثبت موقعیت فعال نیست." else "منتظر شروع ساعات شیفت تخصیص\u200cیافته")
        } else {
            service.windowStart = startMillis
            service.windowEnd = endMillis
            BackgroundLocationService.running
            // max(1, …) keeps the delay positive if the end passes between the two clock reads.
            service.handler.postDelayed(service.sampleRunnable, Math.max(1, endMillis - System.currentTimeMillis()))
            BackgroundLocationService.startSampling(service)
            service.showNotice("ثبت پس\u200cزمینه " + label + " هر ۱۰ دقیقه فعال است.")
        }
    }
}
