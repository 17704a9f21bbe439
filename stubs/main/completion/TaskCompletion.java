/* Stand-in for an obfuscated task-completion holder that app/tasks/TaskRunnable.kt completes with a token or an exception. */
package completion;

import com.google.android.gms.tasks.TaskCompletionSource;

public class TaskCompletion {
    public final TaskCompletionSource<String> task = new TaskCompletionSource<>();

    public void setResult(String result) {
        task.setResult(result);
    }
}
