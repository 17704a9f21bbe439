/* Stand-in for an obfuscated WorkManager internal whose listeners app/tasks/TaskRunnable.kt notifies under its lock. */
package work;

import java.util.ArrayList;
import java.util.List;

import model.InputData;

public class WorkerStateCollection {
    public final Object lock = new Object();
    public final List<StateListener> listeners = new ArrayList<>();

    public interface StateListener {
        void onStateChanged(InputData data, boolean needsReschedule);
    }
}
