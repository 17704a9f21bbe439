/* Stand-in for an obfuscated AndroidX LocaleListCompat that R/LocaleInitTask.java wraps and checks for emptiness. */
package compat;

import android.os.LocaleList;

public final class LocaleListHolder {
    public static final LocaleListHolder EMPTY = wrap(LocaleList.getEmptyLocaleList());

    public final Impl impl;

    private LocaleListHolder(Impl impl) {
        this.impl = impl;
    }

    public static LocaleListHolder wrap(LocaleList locales) {
        return new LocaleListHolder(new Impl(locales));
    }

    public static final class Impl {
        public final LocaleList locales;

        Impl(LocaleList locales) {
            this.locales = locales;
        }
    }
}
