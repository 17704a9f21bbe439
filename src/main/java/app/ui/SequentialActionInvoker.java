/*
 * Advances a chain that handles purchase records one at a time. Each call moves to the record
 * after index and schedules its consume task on the activity's background executor, or calls
 * onDone once no record remains.
 */
package app.ui;

import com.bririlix.minierp.MainActivity;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SequentialActionInvoker implements Function0 {
    public final MainActivity activity;
    public final ArrayList actions;
    public final int index;
    public final String title;
    public final String message;
    public final int requestCode;
    public final String tag;
    public final String extra;
    public final String extraTwo;
    public final PurchaseDoneCallback onDone;

    public SequentialActionInvoker(MainActivity activity, ArrayList actions, int index, String title, String str, int requestCode, String tag, String extra, String extraTwo, PurchaseDoneCallback onDone) {
        this.activity = activity;
        this.actions = actions;
        this.index = index;
        this.title = title;
        this.message = str;
        this.requestCode = requestCode;
        this.tag = tag;
        this.extra = extra;
        this.extraTwo = extraTwo;
        this.onDone = onDone;
    }

    @Override
    public final Object invoke() {
        int i2 = this.index + 1;
        ArrayList<PurchaseRecord> arrayList = this.actions;
        MainActivity mainActivity = this.activity;
        // For a list of 3 records, index 0 schedules record 1, while index 2 gives 3 >= 3 and ends
        // the chain; with index 0 an empty list ends at once, since 1 >= 0.
        if (i2 >= arrayList.size()) {
            this.onDone.invoke();
        } else {
            PurchaseRecord purchaseRecord = arrayList.get(i2);
            // The work runs off the caller's thread, and invoke returns right after queueing it.
            mainActivity.backgroundExecutor.execute(new ConsumeNextPurchaseTask(mainActivity, this.title, this.message, purchaseRecord, this.extraTwo, this.requestCode, this.extra, this.tag, arrayList, i2, this.onDone));
        }
        return Unit.INSTANCE;
    }
}
