/* Stand-in for an obfuscated AppCompat helper that R/LocaleInitTask.java uses to parse language tags. */
package delegate;

import android.os.LocaleList;

public final class LocaleLists {
    public static LocaleList forLanguageTags(String tags) {
        return LocaleList.forLanguageTags(tags);
    }
}
