/* Stand-in for an obfuscated event whose value app/tasks/TaskRunnable.kt hands to each ResultListener. */
package events;

public class ResultEvent {
    public Object value;
}
