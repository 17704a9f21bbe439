/* Stand-in for an obfuscated serial executor that app/tasks/TaskRunnable.kt names. */
package executor;

public interface SerialExecutor {
    void scheduleNext();
}
