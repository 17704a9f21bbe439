/*
 * Stand-in for the company's ERP server (the real server cannot be had here), started in-process
 * by the tests and by the app's start command. This file: one request as the server received it,
 * with the status it was answered with, for tests to read through ErpServer.requests(path).
 */
package erp;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Request {
    public final String method;
    /** Host header without port, e.g. "erp.company.example". */
    public final String host;
    public final String path;
    /** Header name (case-insensitive) to its values. */
    public final Map<String, List<String>> headers;
    /** Raw body as sent. */
    public final String body;
    /** Body parsed as a JSON object, or null when it is not one. */
    public final Map<String, Object> json;
    /** HTTP status this request was answered with (set before the answer is sent). */
    public volatile int status;

    Request(String method, String host, String path, Map<String, List<String>> headers, String body) {
        this.method = method;
        this.host = host;
        this.path = path;
        TreeMap<String, List<String>> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.forEach((k, v) -> { if (k != null) h.put(k, List.copyOf(v)); });
        this.headers = Collections.unmodifiableMap(h);
        this.body = body;
        Map<String, Object> parsed = null;
        try {
            Object o = Json.parse(body);
            if (o instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
                parsed = Collections.unmodifiableMap(m);
            }
        } catch (RuntimeException ignored) {
        }
        this.json = parsed;
    }

    /** First value of a header, case-insensitive; null when absent. */
    public String header(String name) {
        List<String> v = headers.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /**
     * A body field by key; a dotted key walks nested objects ("device.id"). Numbers come back as
     * Long (integral) or Double. Null when absent or when the body is not a JSON object.
     */
    public Object json(String key) {
        Object cur = json;
        for (String part : key.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<?, ?>) cur).get(part);
        }
        return cur;
    }

    /** Like json(key) but as a String (String.valueOf for non-strings); null when absent. */
    public String jsonString(String key) {
        Object v = json(key);
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public String toString() {
        return method + " https://" + host + path + " -> " + status + " " + body;
    }
}
