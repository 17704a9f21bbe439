/* Stand-in for an obfuscated holder whose result app/tasks/TaskRunnable.kt casts to ResultCallable. */
package work;

public class TaskHolder {
    public Object result;
}
