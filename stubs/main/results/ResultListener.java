/* Stand-in for an obfuscated listener that app/tasks/TaskRunnable.kt calls with a ResultEvent's value. */
package results;

public interface ResultListener {
    void onResult(Object value);
}
