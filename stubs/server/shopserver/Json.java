// Replacement for the shop's own server (which can't be had), used by the tests and the start class:
// a tiny JSON writer that emits pure ASCII (non-ASCII as backslash-u escapes), because the app decodes replies as GB2312.
package shopserver;

import java.util.*;

final class Json {
    private Json() {}

    static String write(Object o) { StringBuilder b = new StringBuilder(); w(b, o); return b.toString(); }

    private static void w(StringBuilder b, Object o) {
        if (o == null) b.append("null");
        else if (o instanceof Map) {
            b.append('{'); String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep); sep = ","; str(b, String.valueOf(e.getKey())); b.append(':'); w(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('['); String sep = "";
            for (Object x : (Collection<?>) o) { b.append(sep); sep = ","; w(b, x); }
            b.append(']');
        } else if (o instanceof Integer || o instanceof Long || o instanceof Boolean) b.append(o);
        else str(b, o.toString());
    }

    private static void str(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** An ordered JSON object from key, value, key, value, ... */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
