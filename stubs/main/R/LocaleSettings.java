/* Stand-in for an obfuscated AppCompat locale sync entry point that R/LocaleInitTask.java calls; the stand-in has nothing to apply. */
package R;

import android.content.Context;

import config.LocaleConfig;

public final class LocaleSettings {
    public static LocaleConfig config;

    public static void applyLocaleConfig(Context context, ExecutorWrapper executor, LocaleConfig config, boolean force) {
    }
}
