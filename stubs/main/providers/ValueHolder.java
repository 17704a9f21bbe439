/* Stand-in for an obfuscated Firebase-components provider that app/tasks/TaskRunnable.kt reads with get(). */
package providers;

public interface ValueHolder {
    Object get();
}
