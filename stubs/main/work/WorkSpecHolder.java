/* Stand-in for an obfuscated WorkManager internal that app/tasks/TaskRunnable.kt passes to Closeables.cancelWorkSpec. */
package work;

public class WorkSpecHolder {
}
