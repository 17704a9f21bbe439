/* Stand-in for an obfuscated WorkManager dispatcher whose processor app/tasks/TaskRunnable.kt calls. */
package dispatch;

import work.WorkRequestInfo;

public class EventDispatcher {
    public Processor processor;

    public interface Processor {
        void process(WorkRequestInfo request, int reason);
    }
}
