/*
 * Adapts two MainActivity actions to a no-argument Kotlin function, selected by kind. Kind 0
 * passes a purchase JSON to onPurchaseSuccess. Any other kind clears the stored biometric decline
 * and, when biometrics are enrolled, runs task 8 for the given username on the background
 * executor.
 */
package app.ui;

import com.bririlix.minierp.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class ActivityCallback implements Function0 {

    public final int kind;

    public final MainActivity activity;
    /**
     * Holds a purchase JSONObject for kind 0 and a username String otherwise; the cast in invoke
     * fails if the type does not match the kind.
     */
    public final Object callback;

    public ActivityCallback(MainActivity activity, Object callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Object obj = this.callback;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.onPurchaseSuccess((JSONObject) obj);
                return unit;
            default:
                activity.getPrefs().edit().remove("biometric_offer_declined").apply();
                String username = (String) obj;
                if (activity.isBiometricEnrolled()) {
                    activity.backgroundExecutor.execute(new ActivityTask(activity, username, 8));
                }
                return unit;
        }
    }
}
