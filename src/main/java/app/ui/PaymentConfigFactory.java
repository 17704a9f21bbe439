package app.ui;

import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.config.SecurityCheck;

import functions.Action;
import text.StringUtils;

public final class PaymentConfigFactory implements Action {
    @Override
    public final Object invoke() {
        String key = StringUtils.readKey("YOUR_BAZAAR_RSA_PUBLIC_KEY").toString();
        return new PaymentConfiguration(StringUtils.isBlank(key) ? SecurityCheck.Disable.INSTANCE : new SecurityCheck.Enable(key), true);
    }
}
