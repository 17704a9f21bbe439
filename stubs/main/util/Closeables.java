/* Stand-in for an obfuscated WorkManager helper that app/tasks/TaskRunnable.kt calls to cancel a work spec by id; the stand-in holder has nothing to cancel. */
package util;

import work.WorkSpecHolder;

public final class Closeables {
    public static void cancelWorkSpec(WorkSpecHolder holder, String workSpecId) {
    }
}
