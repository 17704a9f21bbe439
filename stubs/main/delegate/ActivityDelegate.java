/* Stand-in for an obfuscated AppCompatDelegate whose static state R/LocaleInitTask.java reads and sets. */
package delegate;

import collection.CompactSet;
import compat.LocaleListHolder;

public class ActivityDelegate {
    public static final CompactSet activeDelegates = new CompactSet();
    public static LocaleListHolder storedLocales;
    public static boolean localesSynced;
}
