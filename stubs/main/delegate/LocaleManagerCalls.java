/* Stand-in for an obfuscated AppCompat API 33 helper that R/LocaleInitTask.java uses to get and set application locales. */
package delegate;

import android.app.LocaleManager;
import android.os.LocaleList;

public final class LocaleManagerCalls {
    public static LocaleList getApplicationLocales(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void setApplicationLocales(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}
