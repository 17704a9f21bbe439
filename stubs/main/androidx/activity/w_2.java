/* Stand-in for an obfuscated AndroidX activity internal (androidx.activity.w_2) that app/tasks/TaskRunnable.kt names; the app never calls it. */
package androidx.activity;

public class w_2 {
}
