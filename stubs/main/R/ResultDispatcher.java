/* Stand-in for an obfuscated result dispatcher whose listener R/ActivityResultTask.java calls. */
package R;

import java.io.Serializable;

public class ResultDispatcher {
    public Listener listener;

    public interface Listener {
        void onResult(int code, Serializable result);
    }
}
