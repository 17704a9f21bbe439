/*
 * Keeps an address the app loads on its own pages: the URL itself when MainActivity.isAppPath
 * accepts it, otherwise the fallback.
 */
package web

import android.net.Uri
import com.bririlix.minierp.MainActivity

object UrlGuard {
    @JvmStatic
    fun sanitize(url: String, fallback: String): String =
        if (runCatching { MainActivity.isAppPath(Uri.parse(url)) }.getOrDefault(false)) url else fallback
}
