/* Stand-in for an obfuscated WorkManager value type that app/tasks/TaskRunnable.kt passes to state listeners. */
package model;

public class InputData {
}
