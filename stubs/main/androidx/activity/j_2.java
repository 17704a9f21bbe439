/* Stand-in for an obfuscated AndroidX activity-result internal (androidx.activity.j_2) that R/ActivityResultTask.java names; the app never calls it. */
package androidx.activity;

import android.content.Intent;

import registry.ResultRegistry;

public abstract class j_2 extends ResultRegistry {
    public abstract void a(int requestCode, int resultCode, Intent data);
}
