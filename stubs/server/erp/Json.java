/*
 * Stand-in for the company's ERP server (the real server cannot be had here), started in-process
 * by the tests and by the app's start command. This file: its small JSON reader and writer.
 * Objects read as LinkedHashMap, arrays as ArrayList, integral numbers as Long, others as Double.
 */
package erp;

import java.util.*;

public final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    /** Parses one JSON value; IllegalArgumentException when the text is not JSON. */
    public static Object parse(String text) {
        Json p = new Json(text);
        try {
            Object v = p.value();
            if (p.skip() == text.length()) return v;
        } catch (IndexOutOfBoundsException e) {   // text ended inside a string
        }
        throw p.error();
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                quote(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append(m.isEmpty() ? "{}" : "}");
        } else if (v instanceof Collection<?> c) {
            String sep = "[";
            for (Object o : c) { b.append(sep); write(o, b); sep = ","; }
            b.append(c.isEmpty() ? "[]" : "]");
        } else if (v instanceof Double d) b.append(d.isNaN() || d.isInfinite() ? "null" : d.toString());
        else if (v == null || v instanceof Number || v instanceof Boolean) b.append(v);
        else quote(v.toString(), b);
    }

    private static void quote(String s, StringBuilder b) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    private IllegalArgumentException error() { return new IllegalArgumentException("not JSON at offset " + i); }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private char next() {
        if (skip() >= s.length()) throw error();
        return s.charAt(i++);
    }

    private Object value() {
        char c = next();
        if (c == '"') return string();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            if (skip() < s.length() && s.charAt(i) == '}') { i++; return m; }
            do {
                if (next() != '"') throw error();
                String k = string();
                if (next() != ':') throw error();
                m.put(k, value());
            } while ((c = next()) == ',');
            if (c != '}') throw error();
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            if (skip() < s.length() && s.charAt(i) == ']') { i++; return l; }
            do l.add(value()); while ((c = next()) == ',');
            if (c != ']') throw error();
            return l;
        }
        int start = --i;
        for (String word : new String[]{"true", "false", "null"})
            if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : (Boolean) word.equals("true"); }
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String t = s.substring(start, i);
        try {
            return t.matches("-?\\d{1,18}") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i++);
            int k = "bfnrt".indexOf(c);
            if (k >= 0) b.append("\b\f\n\r\t".charAt(k));
            else if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else if (c == '"' || c == '\\' || c == '/') b.append(c);
            else throw error();
        }
        return b.toString();
    }
}
