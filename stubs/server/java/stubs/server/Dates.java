// Stand-in for the company's WCF data service (BauMobil): date helpers.
// Like the WCF service, dates travel as "/Date(ms)/" holding the local wall-clock time read as UTC.
package stubs.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Dates {
    private static final Pattern MS = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");
    private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?)?.*");
    private static final Pattern GERMAN = Pattern.compile("(\\d{2})\\.(\\d{2})\\.(\\d{4})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2}))?)?.*");
    private static final Pattern SEED = Pattern.compile("\\$today([+-]\\d+)?(?:T(\\d{2}):(\\d{2}))?");

    private Dates() { }

    public static String ms(long ms) { return "/Date(" + ms + ")/"; }

    /** The current wall-clock time, as the service stores it. */
    public static long now() { return LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli(); }

    public static long today() { return LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(); }

    public static boolean isDate(Object v) { return v instanceof String && MS.matcher((String) v).matches(); }

    /** Reads /Date(ms)/, ISO (yyyy-MM-dd[THH:mm[:ss]], any zone ignored), dd.MM.yyyy[ HH:mm[:ss]] or datetime'..'. */
    public static Long toMs(Object v) {
        if (v == null) return null;
        String s = v.toString().trim();
        if (s.toLowerCase().startsWith("datetime")) s = s.substring(s.indexOf('\'') + 1);
        s = s.replace("'", "").trim();
        Matcher m = MS.matcher(s);
        if (m.matches()) return Long.parseLong(m.group(1));
        m = ISO.matcher(s);
        if (m.matches()) return of(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6));
        m = GERMAN.matcher(s);
        if (m.matches()) return of(m.group(3), m.group(2), m.group(1), m.group(4), m.group(5), m.group(6));
        return null;
    }

    private static long of(String y, String mo, String d, String h, String mi, String sec) {
        return LocalDateTime.of(Integer.parseInt(y), Integer.parseInt(mo), Integer.parseInt(d),
                h == null ? 0 : Integer.parseInt(h), mi == null ? 0 : Integer.parseInt(mi), sec == null ? 0 : Integer.parseInt(sec))
                .toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** Seed values "$today", "$today+3", "$today-30T07:30" and "$now" become /Date(ms)/ values. */
    public static Object resolveSeed(Object v) {
        if (!(v instanceof String) || !((String) v).startsWith("$")) return v;
        String s = (String) v;
        if (s.equals("$now")) return ms(now());
        Matcher m = SEED.matcher(s);
        if (!m.matches()) return v;
        long t = today() + (m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", "")) * 86_400_000L);
        if (m.group(2) != null) t += (Integer.parseInt(m.group(2)) * 60L + Integer.parseInt(m.group(3))) * 60_000L;
        return ms(t);
    }

    /** Values the client sends as "yyyy-MM-ddTHH:mm:ss" are stored as /Date(ms)/, as WCF would return them. */
    public static Object fromClient(Object v) {
        String s = v instanceof String ? (String) v : "";
        if (s.length() >= 16 && s.length() <= 35 && s.charAt(10) == 'T' && ISO.matcher(s).matches()) return ms(toMs(s));
        return v;
    }
}
