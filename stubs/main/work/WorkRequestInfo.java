/* Stand-in for an obfuscated WorkManager request type that app/tasks/TaskRunnable.kt passes to EventDispatcher's processor. */
package work;

public class WorkRequestInfo {
}
