/* Stand-in for an obfuscated font-loading callback that app/tasks/TaskRunnable.kt hands a Typeface. */
package widget;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void applyFont(Typeface typeface);
}
