/*
 * Builds the payment configuration: a key that is blank after trimming turns the signature
 * security check off, while any other key enables the check with that trimmed key.
 */
package app.ui;

import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.config.SecurityCheck;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class PaymentConfigFactory implements Function0 {
    @Override
    public final Object invoke() {
        String key = StringsKt.trim((CharSequence) "YOUR_BAZAAR_RSA_PUBLIC_KEY").toString();
        return new PaymentConfiguration(StringsKt.isBlank(key) ? SecurityCheck.Disable.INSTANCE : new SecurityCheck.Enable(key), true);
    }
}
