/* Stand-in for an obfuscated AppCompatDelegateImpl whose context R/LocaleInitTask.java reads. */
package delegate;

import android.content.Context;

public class ActivityDelegateImpl extends ActivityDelegate {
    public Context context;
}
