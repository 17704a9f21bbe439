/*
 * Handles a failed purchase step on the activity. While fewer than two attempts have been made, it
 * schedules a DelayedRetry on the main handler; after that it clears purchaseBusy and shows a
 * billing status. Kind 0 carries the purchase JSON and retries with DelayedRetry mode 2. Any other
 * kind carries a SequentialActionInvoker and uses mode 1.
 */
package app.ui;

import app.tasks.DelayedRetry;

import com.bririlix.minierp.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class RetryAction implements Function0 {
    public final int kind;
    /**
     * Number of attempts already made: 0 and 1 schedule another try, and 2 or more give up.
     */
    public final int verificationAttempt;
    public final MainActivity activity;
    public final PurchaseRecord receipt;
    public final Object payload;

    public RetryAction(int verificationAttempt, int kind, PurchaseRecord receipt, MainActivity activity, Object payload) {
        this.kind = kind;
        this.verificationAttempt = verificationAttempt;
        this.activity = activity;
        this.receipt = receipt;
        this.payload = payload;
    }

    // Retries up to twice, waiting a little longer before each attempt.
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                JSONObject purchaseJson = (JSONObject) this.payload;
                if (this.verificationAttempt < 2) {
                    // The delay is (attempt + 1) * 900 ms, so attempt 0 waits 900 ms and attempt 1
                    // waits 1800 ms. The attempt number is passed on to DelayedRetry unchanged.
                    this.activity.mainHandler.postDelayed(new DelayedRetry(this.verificationAttempt, 2, this.receipt, this.activity, purchaseJson), (this.verificationAttempt + 1) * 900L);
                } else {
                    MainActivity activity = this.activity;
                    // purchaseBusy is cleared only on give-up, just before the final status is
                    // shown with flags true, false.
                    activity.purchaseBusy = false;
                    activity.showBillingStatus("\u0627\u0639\u062a\u0628\u0627\u0631 \u0634\u0627\u0631\u0698 \u0634\u062f\u060c \u0627\u0645\u0627 \u0646\u0647\u0627\u06cc\u06cc\u200c\u0633\u0627\u0632\u06cc \u0631\u0633\u06cc\u062f \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u0627\u067e \u0631\u0627 \u0628\u0627\u0632 \u0646\u06af\u0647 \u062f\u0627\u0631\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.", true, false);
                }
                return Unit.INSTANCE;
            }
            default: {
                // The other kind retries through mode 1 with the invoker, using the same delay
                // formula and attempt limit.
                SequentialActionInvoker invoker = (SequentialActionInvoker) this.payload;
                if (this.verificationAttempt < 2) {
                    this.activity.mainHandler.postDelayed(new DelayedRetry(this.verificationAttempt, 1, this.receipt, this.activity, invoker), (this.verificationAttempt + 1) * 900L);
                } else {
                    MainActivity activity = this.activity;
                    activity.purchaseBusy = false;
                    activity.showBillingStatus("\u062e\u0631\u06cc\u062f \u0642\u0628\u0644\u06cc \u0647\u0646\u0648\u0632 \u062f\u0631 \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0622\u0632\u0627\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.", true, false);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
