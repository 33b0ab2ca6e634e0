// Stand-in for the company's WCF data service (BauMobil): OData v2 $filter parser and evaluator.
// Supports eq ne gt ge lt le, and, or, not, parentheses, literals (numbers, 'strings', true/false/null,
// datetime'..', guid'..'). The client uses no functions (substringof, startswith ..), so none are offered.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Filter {
    /** A date literal: milliseconds of the wall-clock time read as UTC. */
    static final class DateLit {
        final long ms;
        DateLit(long ms) { this.ms = ms; }
    }

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Filter(String text) { tokenize(text); }

    /** Parses the filter text into a predicate over a row. */
    public static Function<Map<String, Object>, Object> parse(String text) {
        Filter f = new Filter(text);
        Function<Map<String, Object>, Object> e = f.or();
        if (f.pos < f.tokens.size()) throw new IllegalArgumentException("$filter: unexpected '" + f.tokens.get(f.pos) + "'");
        return e;
    }

    public static boolean matches(Function<Map<String, Object>, Object> f, Map<String, Object> row) {
        return Boolean.TRUE.equals(f.apply(row));
    }

    /** Tokens: parentheses, commas, (typed) quoted literals like datetime'..' or 'O''Neil', names, numbers. */
    private static final Pattern TOKEN = Pattern.compile("[(),]|[A-Za-z_]*'(?:[^']|'')*'?|[A-Za-z_][\\w/.]*|[^\\s(),']+");

    private void tokenize(String s) {
        Matcher m = TOKEN.matcher(s);
        while (m.find()) tokens.add(m.group());
    }

    private String peek() { return pos < tokens.size() ? tokens.get(pos) : ""; }

    private String next() {
        if (pos >= tokens.size()) throw new IllegalArgumentException("$filter: unexpected end");
        return tokens.get(pos++);
    }

    private void expect(String t) {
        if (!next().equals(t)) throw new IllegalArgumentException("$filter: '" + t + "' expected");
    }

    private Function<Map<String, Object>, Object> or() {
        Function<Map<String, Object>, Object> left = and();
        while (peek().equalsIgnoreCase("or")) {
            next();
            Function<Map<String, Object>, Object> l = left, r = and();
            left = row -> Boolean.TRUE.equals(l.apply(row)) || Boolean.TRUE.equals(r.apply(row));
        }
        return left;
    }

    private Function<Map<String, Object>, Object> and() {
        Function<Map<String, Object>, Object> left = comparison();
        while (peek().equalsIgnoreCase("and")) {
            next();
            Function<Map<String, Object>, Object> l = left, r = comparison();
            left = row -> Boolean.TRUE.equals(l.apply(row)) && Boolean.TRUE.equals(r.apply(row));
        }
        return left;
    }

    private Function<Map<String, Object>, Object> comparison() {
        if (peek().equalsIgnoreCase("not")) {
            next();
            Function<Map<String, Object>, Object> e = comparison();
            return row -> !Boolean.TRUE.equals(e.apply(row));
        }
        Function<Map<String, Object>, Object> left = operand();
        String op = peek().toLowerCase();
        // The arithmetic operators add, sub, mul, div and mod are not recognised here, so in Price
        // add 5 gt 10 the comparison ends at add and parse throws "unexpected 'add'", unlike OData
        // v2, which defines these operators.
        if (!List.of("eq", "ne", "gt", "ge", "lt", "le").contains(op)) return left;
        next();
        Function<Map<String, Object>, Object> right = operand();
        return row -> {
            Object a = left.apply(row), b = right.apply(row);
            if (a == null || b == null) return op.equals("eq") ? a == b : op.equals("ne") && a != b;
            int c = compare(a, b);
            return op.equals("eq") ? c == 0 : op.equals("ne") ? c != 0 : op.equals("gt") ? c > 0 : op.equals("ge") ? c >= 0 : op.equals("lt") ? c < 0 : c <= 0;
        };
    }

    private Function<Map<String, Object>, Object> operand() {
        String t = next();
        if (t.equals("(")) {
            Function<Map<String, Object>, Object> e = or();
            expect(")");
            return e;
        }
        Object lit = literal(t);
        if (lit != FIELD) return row -> lit;
        // A property path such as Kunde/Name is looked up as the single map key "Kunde/Name" and
        // is not followed through the Kunde value, unlike OData v2, which resolves such paths.
        return row -> row.get(t);
    }

    private static final Object FIELD = new Object();

    private static Object literal(String t) {
        int q = t.indexOf('\'');
        if (q >= 0) {
            // A quote left open, as in Name eq 'abc, is accepted here with the body abc, whereas
            // OData v2 requires the closing quote.
            String body = t.substring(q + 1, t.endsWith("'") && t.length() > q + 1 ? t.length() - 1 : t.length()).replace("''", "'");
            String type = t.substring(0, q).toLowerCase();
            if (type.startsWith("datetime")) {
                Long ms = Dates.toMs(body);
                if (ms == null) throw new IllegalArgumentException("$filter: bad date " + t);
                return new DateLit(ms);
            }
            return body;
        }
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        if (t.matches("-?\\d+[Ll]?")) return Long.parseLong(t.replaceAll("[Ll]", ""));
        if (t.matches("-?\\d*\\.?\\d+([eE][-+]?\\d+)?[MmDdFf]?")) return Double.parseDouble(t.replaceAll("[MmDdFf]$", ""));
        return FIELD;
    }

    /** Compares two stored or literal values: dates by time, numbers/booleans numerically, text ignoring case. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof DateLit || b instanceof DateLit || Dates.isDate(a) && Dates.isDate(b)) {
            Long x = a instanceof DateLit ? (Long) ((DateLit) a).ms : Dates.toMs(a);
            Long y = b instanceof DateLit ? (Long) ((DateLit) b).ms : Dates.toMs(b);
            if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
            return Long.compare(x, y);
        }
        Double x = number(a), y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean))
            return Double.compare(x, y);
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static Double number(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Boolean) return (Boolean) o ? 1.0 : 0.0;
        try { return Double.parseDouble(o.toString()); } catch (NumberFormatException e) { return null; }
    }
}
