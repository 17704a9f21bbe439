/*
 * Forwards a billing connection outcome to the main handler as a DelayedStateReset with the same
 * connection token. Kind 0 maps to reset kind 0 (ready). Kind 1 maps to reset kind 2, and any
 * other kind maps to reset kind 1; both of those mark billing not ready and schedule a retry.
 */
package app.ui;

import com.bririlix.minierp.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PostRunnableAction implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final int connectionToken;

    public PostRunnableAction(int connectionToken, int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.connectionToken = connectionToken;
    }

    @Override
    public final Object invoke() {
        MainActivity activity;
        switch (this.kind) {
            case 0:
                activity = this.activity;
                // Posting, rather than calling directly, moves the state change onto the main
                // handler's thread whatever thread invokes this.
                activity.mainHandler.post(new DelayedStateReset(this.connectionToken, 0, activity));
                break;
            case 1:
                activity = this.activity;
                activity.mainHandler.post(new DelayedStateReset(this.connectionToken, 2, activity));
                break;
            default:
                activity = this.activity;
                activity.mainHandler.post(new DelayedStateReset(this.connectionToken, 1, activity));
                break;
        }
        return Unit.INSTANCE;
    }
}
