/* Stand-in for an obfuscated Firebase-components provider that app/tasks/TaskRunnable.kt sets once. */
package components;

public class LazyProvider {
    public static final Object UNSET = new Object();

    public Object value = UNSET;
    public Object callback;
}
