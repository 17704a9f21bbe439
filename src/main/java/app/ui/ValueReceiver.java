/*
 * Receives values from WebView callbacks and acts on them by kind. Kind 0 flushes cookies and
 * reloads home without reading its Boolean. Kind 1 decodes a JavaScript string result and shows a
 * prompt with two listeners when the value is long enough and biometrics are available on a live
 * activity. Other kinds decode the same way and pass a long-enough result to task 9 on the
 * background executor.
 */
package app.ui;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.bririlix.minierp.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.Result;
import kotlin.ResultKt;

import org.json.JSONArray;

public final class ValueReceiver implements ValueCallback {

    public final int kind;

    public final MainActivity activity;

    public ValueReceiver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Object parsed;
        int kind = this.kind;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                Boolean isLogin = (Boolean) obj;
                CookieManager cookieManager = CookieManager.getInstance();
                // Cookies are flushed to storage before the home page is reloaded.
                cookieManager.flush();
                activity.loadHome();
                return;
            }
            case 1: {
                String resultJson = (String) obj;
                // Decodes the JavaScript string result; an unreadable result becomes empty.
                try {
                    // Wrapping the raw result in brackets parses it as a one-element JSON array,
                    // which unquotes the JSON string; for example, "ab\"c" becomes ab"c.
                    parsed = new JSONArray("[" + resultJson + ']').getString(0);
                } catch (Throwable e) {
                    // Any parse failure is captured as a Kotlin Result failure, which becomes an
                    // empty string below and then fails the length check.
                    parsed = ResultKt.createFailure(e);
                }
                if (parsed instanceof Result.Failure) {
                    parsed = "";
                }
                String value = (String) parsed;
                // At least 20 characters are required, so shorter values, including the empty
                // fallback, show nothing.
                if (value.length() >= 20 && activity.biometricAvailable && !activity.destroyed) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle("\u0648\u0631\u0648\u062f \u0633\u0631\u06cc\u0639 \u0628\u0627 \u0627\u062b\u0631 \u0627\u0646\u06af\u0634\u062a \u06cc\u0627 \u0686\u0647\u0631\u0647");
                    builder.setMessage("\u0627\u0632 \u062f\u0641\u0639\u0647\u0654 \u0628\u0639\u062f\u060c \u0628\u0627 \u062a\u0623\u06cc\u06cc\u062f \u0628\u06cc\u0648\u0645\u062a\u0631\u06cc\u06a9 \u06af\u0648\u0634\u06cc \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u0634\u0648\u06cc\u062f. \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u062b\u0631 \u0627\u0646\u06af\u0634\u062a \u06cc\u0627 \u0686\u0647\u0631\u0647 \u0627\u0632 \u06af\u0648\u0634\u06cc \u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    // The negative button takes one label and SettingsDialogClickListener kind 0.
                    // The positive button takes another label and PermissionDialogClickListener
                    // with the decoded value, kind 1. The dialog from builder.create() is then shown.
                    SettingsDialogClickListener settingsDialogClickListener = new SettingsDialogClickListener(activity, 0);
                    builder.setNegativeButton("\u0641\u0639\u0644\u0627\u064b \u0646\u0647", settingsDialogClickListener);
                    PermissionDialogClickListener permissionDialogClickListener = new PermissionDialogClickListener(activity, value, 1);
                    builder.setPositiveButton("\u0641\u0639\u0627\u0644 \u0634\u0648\u062f", permissionDialogClickListener);
                    builder.create().show();
                    return;
                }
                return;
            }
            default: {
                String credentialsJson = (String) obj;
                try {
                    parsed = new JSONArray("[" + credentialsJson + ']').getString(0);
                } catch (Throwable e) {
                    parsed = ResultKt.createFailure(e);
                }
                if (parsed instanceof Result.Failure) {
                    parsed = "";
                }
                String credentials = (String) parsed;
                // Uses the same 20-character minimum; the decoded string is handed to task 9 on
                // the background executor.
                if (credentials.length() >= 20) {
                    activity.backgroundExecutor.execute(new ActivityTask(activity, credentials, 9));
                }
                return;
            }
        }
    }
}
