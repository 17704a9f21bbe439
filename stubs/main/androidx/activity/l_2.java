/* Stand-in for an obfuscated AndroidX activity internal (androidx.activity.l_2) whose static d() app/tasks/TaskRunnable.kt calls; the app never calls it. */
package androidx.activity;

import androidx.fragment.app.q_2;

public final class l_2 {
    public static void d(w_2 owner, q_2 activity) {
    }
}
