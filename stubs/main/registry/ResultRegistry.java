/* Stand-in for an obfuscated activity-result registry whose maps R/ActivityResultTask.java reads and updates. */
package registry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResultRegistry {
    public final Map<Integer, String> keysByCode = new HashMap<>();
    public final Map<String, CallbackEntry> callbacksByKey = new HashMap<>();
    public final Map<String, Object> parsedResults = new HashMap<>();
    public final Map<String, Object> pendingResults = new HashMap<>();
    public final Set<String> launchedKeys = new HashSet<>();
}
