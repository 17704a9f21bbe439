/* Stand-in for an obfuscated AndroidX fragment internal (androidx.fragment.app.q_2) that app/tasks/TaskRunnable.kt names; the app never calls it. */
package androidx.fragment.app;

public class q_2 {
}
