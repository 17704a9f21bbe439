/*
 * Starts WebView Safe Browsing setup for the activity without a completion callback.
 */
package app.ui;

import android.webkit.WebView;

import com.bririlix.minierp.MainActivity;

public abstract class SafeBrowsingHelper {
    public static void enableSafeBrowsing(MainActivity activity) {
        WebView.startSafeBrowsing(activity, null);
    }
}
