/* Stand-in for an obfuscated callback that app/tasks/TaskRunnable.kt gives a Callable's result or failure. */
package threads;

public interface ResultCallable {
    void onSuccess(Object result);

    void onFailure(Exception e);
}
