/* Stand-in for the obfuscated blocking token getter FirebaseMessaging.a() that app/tasks/TaskRunnable.kt calls; it waits on the real getToken() task. */
package app.tasks

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

fun FirebaseMessaging.a(): String = Tasks.await(token)
