/*
 * Applies the outcome of a billing connection attempt when run on the activity's main handler.
 * Each instance carries the connectionGeneration seen by its creator and does nothing once that
 * value has changed or the activity is destroyed. Kind 0 marks billing ready, resets retry state,
 * refreshes subscriptions and replays one pending purchase. Kinds 1 and 2 do identical work: they
 * mark billing not ready and schedule a retry.
 */
package app.ui;

import com.bririlix.minierp.MainActivity;

/** Applies a billing connection result unless a newer connection attempt has started. */
public final class DelayedStateReset implements Runnable {

    public final int kind;

    public final MainActivity activity;
    /**
     * The connectionGeneration captured when this was created, compared again in run.
     */
    public final int token;

    public DelayedStateReset(int token, int kind, MainActivity activity) {
        this.kind = kind;
        this.token = token;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                int token = this.token;
                MainActivity activity = this.activity;
                if (token != activity.connectionGeneration || activity.destroyed) {
                    return;
                }
                activity.billingConnecting = false;
                activity.billingReady = true;
                // The retry counter and flag are reset, so a later failure starts its retry
                // sequence from zero.
                activity.retryCount = 0;
                activity.retryScheduled = false;
                activity.refreshSubscriptions();
                String payload = activity.pendingPurchasePayload;
                if (payload != null) {
                    // The payload is cleared before task 2 is posted, so it is replayed once; a
                    // later success finds null and posts nothing.
                    activity.pendingPurchasePayload = null;
                    activity.mainHandler.post(new ActivityTask(activity, payload, 2));
                    return;
                }
                return;
            }
            // Failure path: connecting ends, billing is marked not ready, and scheduleRetry runs.
            // The default branch is identical.
            case 1: {
                int token = this.token;
                MainActivity activity = this.activity;
                if (token != activity.connectionGeneration || activity.destroyed) {
                    return;
                }
                activity.billingConnecting = false;
                activity.billingReady = false;
                activity.scheduleRetry();
                return;
            }
            default: {
                int token = this.token;
                MainActivity activity = this.activity;
                if (token != activity.connectionGeneration || activity.destroyed) {
                    return;
                }
                activity.billingConnecting = false;
                activity.billingReady = false;
                activity.scheduleRetry();
                return;
            }
        }
    }
}
