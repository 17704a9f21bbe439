/* Stand-in for an obfuscated activity-result registry entry whose callback R/ActivityResultTask.java reads. */
package registry;

public class CallbackEntry {
    public ResultCallback callback;
}
