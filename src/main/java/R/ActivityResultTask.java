/*
 * Runs one deferred activity-result step chosen by kind: kind 0 hands a code and payload to a
 * dispatcher's listener, kind 1 routes a parsed result to the callback registered for a request
 * code, and any other kind reports an intent-sender failure as a result. The constructor takes the
 * code first and the kind second.
 */
package R;

import android.content.Intent;
import android.content.IntentSender;

import parsing.BundleMessageParser;
import registry.CallbackEntry;
import registry.ResultCallback;
import registry.ResultRegistry;

import java.io.Serializable;

public final class ActivityResultTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int code;
    public final Object payload;

    public ActivityResultTask(int i, int i2, Object obj, Object obj2) {
        this.kind = i2;
        this.target = obj;
        this.code = i;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ResultDispatcher) this.target).listener.onResult(this.code, (Serializable) this.payload);
                return;
            case 1: {
                Serializable serializable = (Serializable) ((BundleMessageParser) this.payload).message;
                ResultRegistry resultRegistry = (androidx.activity.j_2) this.target;
                // The request code maps to a key, and a code with no key drops the result without
                // any other effect.
                String str = (String) resultRegistry.keysByCode.get(this.code);
                if (str != null) {
                    // Deliver to a launched callback, otherwise keep the result pending
                    CallbackEntry entry = (CallbackEntry) resultRegistry.callbacksByKey.get(str);
                    if ((entry != null ? entry.callback : null) == null) {
                        resultRegistry.parsedResults.remove(str);
                        resultRegistry.pendingResults.put(str, serializable);
                    } else {
                        ResultCallback callback = entry.callback;
                        // Removing the key from launchedKeys means a callback fires at most once
                        // per launch; a key that is not marked as launched gets nothing, and the
                        // result is not stored either.
                        if (resultRegistry.launchedKeys.remove(str)) {
                            callback.onActivityResult(serializable);
                        }
                    }
                }
                return;
            }
            default:
                // Result code 0 is Activity.RESULT_CANCELED, and the SendIntentException rides
                // along under the send-exception extra of an intent-sender-request action.
                Intent putExtra = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) this.payload);
                ((androidx.activity.j_2) this.target).a(this.code, 0, putExtra);
                return;
        }
    }
}
