/*
 * Performs application-locale start-up work in three modes. Mode 0 only moves the work off the
 * calling thread by running a mode 1 copy on a fresh single-thread pool. Mode 1 applies the stored
 * LocaleSettings config. The default mode, on API 33 and later, copies stored locales into the
 * platform locale service once and then marks the sync as done.
 */
package R;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.core.app.AppLocalesStorageHelper;

import collection.CompactSet;
import collection.CompactSetIterator;
import compat.LocaleListHolder;
import config.LocaleConfig;
import delegate.ActivityDelegate;
import delegate.ActivityDelegateImpl;
import delegate.LocaleLists;
import delegate.LocaleManagerCalls;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocaleInitTask implements Runnable {
    public final int mode;
    public final Context context;

    public LocaleInitTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Core size 0 and keep-alive 0 let the pool's one worker thread end once its queue
                // is empty, so no thread lingers after the task.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new LocaleInitTask(this.context, 1));
                return;
            case 1: {
                // The inline executor (mode 0) means whatever applyLocaleConfig runs on it stays
                // on this background thread.
                ExecutorWrapper executorWrapper = new ExecutorWrapper(0);
                LocaleConfig localeConfig = LocaleSettings.config;
                LocaleSettings.applyLocaleConfig(this.context, executorWrapper, localeConfig, false);
                return;
            }
            default: {
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 33) {
                    Context context2 = this.context;
                    ComponentName componentName = new ComponentName(context2, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // 1 is COMPONENT_ENABLED_STATE_ENABLED, and the holder service is enabled at
                    // the end of this block, so the block runs only while the service is in any
                    // other state, including the default.
                    if (context2.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        LocaleListHolder locales;
                        // Take the application locales from the first live delegate's context
                        findLocales:
                        {
                            if (sdkInt >= 33) {
                                CompactSet delegates = ActivityDelegate.activeDelegates;
                                CompactSetIterator iterator = new CompactSetIterator(delegates);
                                // The loop stops at the first delegate that is still alive and has
                                // a context; its locale service yields the locales, and if that
                                // service is null the search ends with EMPTY rather than trying
                                // later delegates.
                                while (true) {
                                    Object systemService;
                                    if (iterator.hasNext()) {
                                        ActivityDelegate activityDelegate = (ActivityDelegate) ((WeakReference) iterator.next()).get();
                                        if (activityDelegate == null) {
                                            continue;
                                        }
                                        Context delegateContext = ((ActivityDelegateImpl) activityDelegate).context;
                                        if (delegateContext == null) {
                                            continue;
                                        }
                                        systemService = delegateContext.getSystemService("locale");
                                    } else {
                                        systemService = null;
                                    }
                                    if (systemService != null) {
                                        locales = LocaleListHolder.wrap(LocaleManagerCalls.getApplicationLocales(systemService));
                                        break findLocales;
                                    }
                                    break;
                                }
                                locales = LocaleListHolder.EMPTY;
                            } else {
                                locales = ActivityDelegate.storedLocales;
                                if (locales == null) {
                                    locales = LocaleListHolder.EMPTY;
                                }
                            }
                        }
                        // Stored locales are pushed to the platform only when it reports none, so
                        // locales already set there are never overwritten.
                        if (locales.impl.locales.isEmpty()) {
                            String readLocales = AppLocalesStorageHelper.readLocales(context2);
                            Object systemService = context2.getSystemService("locale");
                            if (systemService != null) {
                                LocaleManagerCalls.setApplicationLocales(systemService, LocaleLists.forLanguageTags(readLocales));
                            }
                        }
                        // Flag 1 is DONT_KILL_APP, and enabling the component here keeps this
                        // migration from repeating on later starts.
                        context2.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // This flag is set on every run of this mode, including below API 33 and when the
                // component was already enabled.
                ActivityDelegate.localesSynced = true;
                return;
            }
        }
    }
}
