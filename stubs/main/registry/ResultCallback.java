/* Stand-in for an obfuscated activity-result callback that R/ActivityResultTask.java calls. */
package registry;

public interface ResultCallback {
    void onActivityResult(Object result);
}
