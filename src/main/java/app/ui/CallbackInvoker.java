/*
 * Kotlin Function0 adapter that invokes a stored target chosen by mode and returns Unit. Modes 0
 * and 5 call a PostRunnableAction, modes 1 and 2 call an ActivityCallback2, and mode 3 calls any
 * Function0; unknown modes do nothing.
 */
package app.ui;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CallbackInvoker implements Function0 {
    public final int mode;
    public final Object target;

    public CallbackInvoker(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        Unit done = Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                ((PostRunnableAction) this.target).invoke();
                return done;
            case 1:
                ((ActivityCallback2) this.target).invoke();
                return done;
            case 2:
                ((ActivityCallback2) this.target).invoke();
                return done;
            case 3:
                ((Function0) this.target).invoke();
                return done;
            case 4:
                PaymentManager paymentManager = (PaymentManager) this.target;
                // Mode 4 is the only one that returns a real value: a new Payment built from the
                // manager's activity and the configuration read through its service holder's
                // getValue at call time.
                return new Payment(paymentManager.getActivity(), (PaymentConfiguration) paymentManager.getServiceHolder().getValue());
            case 5:
                ((PostRunnableAction) this.target).invoke();
                return done;
            default:
                return done;
        }
    }
}
