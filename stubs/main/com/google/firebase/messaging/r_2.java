/* Stand-in for an obfuscated Firebase Messaging internal (com.google.firebase.messaging.r_2) whose token getter app/tasks/TaskRunnable.kt calls. */
package com.google.firebase.messaging;

public interface r_2 {
    String a();
}
