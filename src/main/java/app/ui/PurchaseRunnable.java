/*
 * Starts a billing flow for one product from the MainActivity. It gathers four callbacks into a
 * PurchaseFlowHandler, builds a PurchaseRequest from the product id and payload, and hands both to
 * the billing manager's Payment together with the ActivityResultRegistry of the manager's
 * activity, so the result returns through that registry. The oneTimePurchase flag picks a one-time
 * purchase over a subscription.
 */
package app.ui;

import com.bririlix.minierp.MainActivity;

import ir.cafebazaar.poolakey.request.PurchaseRequest;

public final class PurchaseRunnable implements Runnable {
    public final MainActivity activity;
    public final String productId;
    public final String accountId;
    public final int requestCode;
    public final String title;
    public final String description;
    public final String callbackTag;
    public final String payload;
    public final boolean oneTimePurchase;

    public PurchaseRunnable(MainActivity activity, String productId, String accountId, int requestCode, String title, String description, String callbackTag, String payload, boolean oneTimePurchase) {
        this.activity = activity;
        this.productId = productId;
        this.accountId = accountId;
        this.requestCode = requestCode;
        this.title = title;
        this.description = description;
        this.callbackTag = callbackTag;
        this.payload = payload;
        this.oneTimePurchase = oneTimePurchase;
    }

    @Override
    public final void run() {
        String str = this.payload;
        MainActivity mainActivity = this.activity;
        PaymentManager billingManager = mainActivity.getBillingManager();
        ActivityCallback2 callback0 = new ActivityCallback2(this.activity, 1);
        String str2 = this.accountId;
        String str3 = this.productId;
        int i2 = this.requestCode;
        String str4 = this.title;
        String str5 = this.description;
        // Only this callback receives the account, product, request code, title, description and
        // callback tag; the others get just the activity and a mode.
        PurchaseStartCallback callback = new PurchaseStartCallback(mainActivity, str2, str3, i2, str4, str5, this.callbackTag);
        ActivityCallback2 callback1 = new ActivityCallback2(this.activity, 2);
        ActivityCallback2 callback2 = new ActivityCallback2(this.activity, 3);
        // The ActivityCallback2 of mode 3 goes in before mode 2, so argument order, not mode
        // number, decides each callback's role in the handler.
        PurchaseFlowHandler flowHandler = new PurchaseFlowHandler((kotlin.jvm.functions.Function0) callback0, (kotlin.jvm.functions.Function0) callback2, (kotlin.jvm.functions.Function0) callback1, callback);
        PurchaseRequest request = new PurchaseRequest(str3, str, null);
        androidx.activity.ComponentActivity componentActivity = billingManager.getActivity();
        androidx.activity.result.ActivityResultRegistry resultRegistry = componentActivity.getActivityResultRegistry();
        if (this.oneTimePurchase) {
            billingManager.getPayment().purchaseProduct(resultRegistry, request, flowHandler);
        } else {
            billingManager.getPayment().subscribeProduct(resultRegistry, request, flowHandler);
        }
    }
}
