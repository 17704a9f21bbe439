/* Stand-in for an obfuscated Firebase-components provider that app/tasks/TaskRunnable.kt sets once. */
package components;

import providers.ValueHolder;

public class LazyProvider {
    public static final Object UNSET = new Object();

    /** Receives the provided value. */
    public interface Handler {
        void handle(ValueHolder provider);
    }

    public Object value = UNSET;
    public Handler callback;
}
