/*
 * Stand-in for the company's ERP server (the real server cannot be had here), started in-process
 * by the tests and by the app's start command. This file: one request as the server received it
 * and the status it was answered with; tests read these from ErpServer.requests(path).
 */
package erp;

import java.util.*;

public final class Request {
    public final String method, host, path;   // host without port, e.g. "erp.company.example"
    public final Map<String, List<String>> headers;   // case-insensitive names
    public final String body;
    public final Map<String, Object> json;   // body as a JSON object, or null
    public volatile int status;   // set before the answer is sent

    Request(String method, String host, String path, Map<String, List<String>> headers, String body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.body = body;
        Map<String, List<String>> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.forEach((k, v) -> { if (k != null) h.put(k, List.copyOf(v)); });
        this.headers = Collections.unmodifiableMap(h);
        Object parsed = null;
        try { parsed = Json.parse(body); } catch (IllegalArgumentException ignored) { }
        @SuppressWarnings("unchecked") Map<String, Object> m = parsed instanceof Map ? (Map<String, Object>) parsed : null;
        this.json = m == null ? null : Collections.unmodifiableMap(m);
    }

    /** First value of a header (name case-insensitive), or null. */
    public String header(String name) {
        List<String> v = headers.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** A body field; a dotted key walks nested objects ("device.id"). Numbers are Long or Double. */
    public Object json(String key) {
        Object cur = json;
        for (String part : key.split("\\.")) cur = cur instanceof Map<?, ?> m ? m.get(part) : null;
        return cur;
    }

    /** json(key) as a String (String.valueOf for other values), or null when absent. */
    public String jsonString(String key) {
        Object v = json(key);
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public String toString() { return method + " https://" + host + path + " -> " + status + " " + body; }
}
