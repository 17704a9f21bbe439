/*
 * Exposes single Android platform calls as static methods, so callers reach newer APIs on text,
 * icons, handlers, jobs and process info in one place. Each method reads or sets one value on the
 * object it is given and keeps no state of its own.
 */
package app.jobs

import android.app.Application
import android.app.job.JobParameters
import android.content.Context
import android.graphics.drawable.Icon
import android.icu.text.DecimalFormatSymbols
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.PrecomputedText
import android.view.ViewConfiguration
import android.widget.TextView
import java.util.concurrent.Executor

object PlatformCompat {
    @JvmStatic
    fun textMetricsParams(view: TextView): PrecomputedText.Params? = view.textMetricsParams

    // Only queries the network; the result is discarded.
    @JvmStatic
    fun networkOrNull(parameters: JobParameters) {
        parameters.network
    }

    @JvmStatic
    fun mainExecutor(context: Context): Executor? = context.mainExecutor

    /**
     * Takes Any and casts it to Icon, so any other object throws ClassCastException; uri, resId
     * and resPackage below use the same cast.
     */
    @JvmStatic
    fun type(icon: Any): Int = (icon as Icon).type

    @JvmStatic
    fun uri(icon: Any): Uri? = (icon as Icon).uri

    @JvmStatic
    fun resId(icon: Any): Int = (icon as Icon).resId

    @JvmStatic
    fun resPackage(icon: Any): String? = (icon as Icon).resPackage

    /**
     * Read anew from Application on every access, with no caching.
     */
    @JvmStatic
    val processName2: String
        get() = Application.getProcessName()

    @JvmStatic
    fun shouldShowMenuShortcutsWhenKeyboardPresent(configuration: ViewConfiguration): Boolean =
        configuration.shouldShowMenuShortcutsWhenKeyboardPresent()

    @JvmStatic
    fun digitStrings(symbols: DecimalFormatSymbols): Array<String>? = symbols.digitStrings

    /**
     * Handler.createAsync makes a handler whose messages are asynchronous, so synchronization
     * barriers on the looper do not hold them back.
     */
    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler {
        val result = Handler.createAsync(looper)
        return result
    }

    @JvmStatic
    fun createMainAsyncHandler(looper: Looper): Handler {
        val result = Handler.createAsync(looper)
        return result
    }

    @JvmStatic
    fun setFirstBaselineToTopHeight(view: TextView, heightPx: Int) {
        view.setFirstBaselineToTopHeight(heightPx)
    }
}
