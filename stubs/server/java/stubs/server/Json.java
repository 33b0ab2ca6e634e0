// Stand-in for the company's WCF data service (BauMobil): tiny JSON reader/writer.
// Objects are LinkedHashMap<String,Object>, arrays ArrayList<Object>, numbers Long or Double.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    public static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i < p.s.length()) throw p.error("trailing text");
        return v;
    }

    private IllegalArgumentException error(String what) { return new IllegalArgumentException("JSON " + what + " at " + i); }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private char next() {
        ws();
        if (i >= s.length()) throw error("unexpected end");
        return s.charAt(i++);
    }

    private Object value() {
        char c = next();
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            ws();
            if (i < s.length() && s.charAt(i) == end) { i++; return c == '{' ? m : l; }
            while (true) {
                if (c == '{') {
                    if (next() != '"') throw error("name expected");
                    String k = string();
                    if (next() != ':') throw error("':' expected");
                    m.put(k, value());
                } else l.add(value());
                char d = next();
                if (d == end) return c == '{' ? m : l;
                if (d != ',') throw error("',' expected");
            }
        }
        if (c == '"') return string();
        i--;
        for (Object lit : new Object[] {true, false, null})
            if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String num = s.substring(start, i);
        if (num.isEmpty()) throw error("unexpected character");
        // Numbers are read loosely: a leading plus sign or leading zeros pass, so +5 becomes the
        // Double 5.0 and 007 the Long 7, though standard JSON allows neither.
        return num.matches("-?\\d{1,18}") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
    }

    /** Reads a string whose opening quote was just consumed. */
    private String string() {
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            // Raw control characters inside a string are kept as they are, and an unknown escape
            // such as \x gives just x, whereas standard JSON rejects both.
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            int k = "nrtbf".indexOf(e);
            if (k >= 0) b.append("\n\r\t\b\f".charAt(k));
            else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append(e);
        }
        return b.toString();
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            b.append(Double.isFinite(d) ? String.valueOf(d) : "null");
        } else if (v instanceof Number || v instanceof Boolean) b.append(v);
        else if (v instanceof Map || v instanceof List) {
            boolean map = v instanceof Map, first = true;
            b.append(map ? '{' : '[');
            for (Object o : map ? ((Map<String, Object>) v).entrySet() : (List<Object>) v) {
                if (!first) b.append(',');
                first = false;
                if (map) { quote(b, ((Map.Entry<String, Object>) o).getKey()); b.append(':'); o = ((Map.Entry<String, Object>) o).getValue(); }
                write(b, o);
            }
            b.append(map ? '}' : ']');
        } else quote(b, v.toString());
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            int k = "\"\\\n\r\t".indexOf(c);
            if (k >= 0) b.append('\\').append("\"\\nrt".charAt(k));
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
