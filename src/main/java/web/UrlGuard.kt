/*
 * Keeps an address the app loads on its own pages: when MainActivity.isAppPath accepts the URL,
 * its normal form (https, lower-case erp.company.example, no port or user info, path, query and
 * fragment as given), otherwise the fallback.
 */
package web

import android.net.Uri
import com.bririlix.minierp.MainActivity

object UrlGuard {
    @JvmStatic
    fun sanitize(url: String, fallback: String): String = runCatching {
        val uri = Uri.parse(url)
        if (MainActivity.isAppPath(uri)) {
            uri.buildUpon().scheme("https").encodedAuthority("erp.company.example").build().toString()
        } else fallback
    }.getOrDefault(fallback)
}
