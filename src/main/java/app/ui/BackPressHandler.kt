/*
 * Back goes back in the WebView's history; with no page to go back to, the default back runs.
 */
package app.ui

import androidx.activity.OnBackPressedCallback
import com.bririlix.minierp.MainActivity

class BackPressHandler(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val webView = activity.binding.webView
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        isEnabled = true
    }
}
