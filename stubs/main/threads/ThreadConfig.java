/* Stand-in for an obfuscated thread setup that app/tasks/TaskRunnable.kt applies before a wrapped runnable. */
package threads;

import android.os.StrictMode;

public class ThreadConfig {
    public int priority;
    public StrictMode.ThreadPolicy policy;
}
