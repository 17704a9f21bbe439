/* Stand-in for an obfuscated Firebase-components set that app/tasks/TaskRunnable.kt adds values to. */
package components;

import java.util.ArrayList;
import java.util.List;

import providers.ValueHolder;

public class ValueCollector {
    public List<Object> collected;
    public final List<ValueHolder> pending = new ArrayList<>();
}
