// Stand-in for the company's WCF data service (BauMobil): the in-memory entity sets, seeded from seed.json,
// and the media (photos, documents, files) stored behind entities.
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class Store {
    /** One entity set: its key, the change-date fields, the table code reported by getUpdateTablesList, its rows. */
    public static final class EntitySet {
        final String name;
        String key = "ID";
        boolean guidKey;
        List<String> changed = List.of();
        List<String> autoNumbers = List.of();
        String code;
        int group;
        Map<String, Object> defaults = Map.of();
        final List<Map<String, Object>> rows = new ArrayList<>();

        EntitySet(String name) { this.name = name; }
    }

    public static final class Media {
        public final byte[] bytes;
        public final String contentType;
        Media(byte[] bytes, String contentType) { this.bytes = bytes; this.contentType = contentType; }
    }

    final Map<String, EntitySet> sets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, String> aliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, String> functions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Media> media = new HashMap<>();
    String version = "1.9.900.99";

    @SuppressWarnings("unchecked")
    public static Store load(Path seed) throws IOException {
        Store st = new Store();
        Map<String, Object> root = (Map<String, Object>) Json.parse(Files.readString(seed, StandardCharsets.UTF_8));
        if (root.get("Version") != null) st.version = root.get("Version").toString();
        ((Map<String, Object>) root.getOrDefault("aliases", Map.of())).forEach((k, v) -> st.aliases.put(k, v.toString()));
        ((Map<String, Object>) root.getOrDefault("functions", Map.of())).forEach((k, v) -> st.functions.put(k, v.toString()));
        for (Map.Entry<String, Object> e : ((Map<String, Object>) root.get("sets")).entrySet()) {
            Map<String, Object> def = (Map<String, Object>) e.getValue();
            EntitySet es = new EntitySet(e.getKey());
            if (def.get("key") != null) es.key = def.get("key").toString();
            es.guidKey = Boolean.TRUE.equals(def.get("guidKey"));
            es.changed = (List<String>) (List<?>) def.getOrDefault("changed", List.of());
            es.autoNumbers = (List<String>) (List<?>) def.getOrDefault("auto", List.of());
            es.code = (String) def.get("code");
            es.group = def.get("group") == null ? 0 : ((Number) def.get("group")).intValue();
            es.defaults = (Map<String, Object>) def.getOrDefault("defaults", Map.of());
            st.sets.put(es.name, es);
            for (Object r : (List<Object>) def.getOrDefault("rows", List.of())) {
                Map<String, Object> row = new LinkedHashMap<>();
                es.defaults.forEach((k, v) -> row.put(k, Dates.resolveSeed(v)));
                ((Map<String, Object>) r).forEach((k, v) -> row.put(k, Dates.resolveSeed(v)));
                es.rows.add(row);
            }
        }
        return st;
    }

    /** The entity set of that name (aliases and case ignored), or null. */
    public synchronized EntitySet set(String name) {
        return sets.get(aliases.getOrDefault(name, name));
    }

    /** The entity set of that name, created with key "ID" when a client writes to a set the seed does not know. */
    public synchronized EntitySet setOrCreate(String name) {
        EntitySet es = set(name);
        // An unknown set name is created here on its first write, with key "ID" and no defaults,
        // so later reads of that set succeed. An OData service answers a write to an entity set it
        // does not expose with 404.
        if (es == null) sets.put(name, es = new EntitySet(name));
        return es;
    }

    public synchronized List<Map<String, Object>> rows(String name) {
        EntitySet es = set(name);
        return es == null ? List.of() : es.rows;
    }

    /** Rows with a change date on or after since (all rows when since is null or the set has no change dates). */
    public synchronized List<Map<String, Object>> changedSince(String setName, Long since) {
        EntitySet es = set(setName);
        List<Map<String, Object>> out = new ArrayList<>();
        if (es != null)
            for (Map<String, Object> row : es.rows)
                if (since == null || es.changed.isEmpty() || es.changed.stream().map(f -> Dates.toMs(row.get(f))).anyMatch(t -> t != null && t >= since)) out.add(row);
        return out;
    }

    /** Parses a key as written in a URL: 12, 'text', guid'..'. */
    public static Object parseKey(String text) {
        String t = text.trim();
        if (t.contains("=")) t = t.substring(t.indexOf('=') + 1);
        if (t.toLowerCase().startsWith("guid")) t = t.substring(4);
        if (t.startsWith("'")) return t.replace("'", "");
        try { return Long.parseLong(t.replaceAll("[Ll]$", "")); } catch (NumberFormatException e) { return t; }
    }

    public synchronized Map<String, Object> find(String setName, Object key) {
        EntitySet es = set(setName);
        if (es == null || key == null) return null;
        for (Map<String, Object> row : es.rows) if (Filter.compare(row.get(es.key), key) == 0) return row;
        return null;
    }

    /** First row whose field equals the value. */
    public synchronized Map<String, Object> findBy(String setName, String field, Object value) {
        for (Map<String, Object> row : rows(setName)) if (row.get(field) != null && Filter.compare(row.get(field), value) == 0) return row;
        return null;
    }

    public static boolean emptyKey(Object k) {
        return k == null || k instanceof Number && ((Number) k).longValue() == 0 || k.toString().isEmpty()
                || k.toString().equals("00000000-0000-0000-0000-000000000000");
    }

    private static long next(EntitySet es, String field) {
        long max = 0;
        for (Map<String, Object> row : es.rows) if (row.get(field) instanceof Number) max = Math.max(max, ((Number) row.get(field)).longValue());
        return max + 1;
    }

    /** Inserts a row the client sent; throws DuplicateKey when the key is taken. */
    public synchronized Map<String, Object> insert(String setName, Map<String, Object> body) {
        EntitySet es = setOrCreate(setName);
        Map<String, Object> row = new LinkedHashMap<>();
        es.defaults.forEach((k, v) -> row.put(k, Dates.resolveSeed(v)));
        row.putAll(clean(body));
        Object key = row.get(es.key);
        if (!emptyKey(key) && find(setName, key) != null) throw new DuplicateKey(es.name);
        if (emptyKey(key)) row.put(es.key, es.guidKey ? UUID.randomUUID().toString() : (Object) next(es, es.key));
        for (String f : es.autoNumbers) if (emptyKey(row.get(f))) row.put(f, next(es, f));
        for (String f : es.changed) if (!body.containsKey(f)) row.put(f, Dates.ms(Dates.now()));
        es.rows.add(row);
        return row;
    }

    /** Merges the sent fields into the row (MERGE, PUT); the change dates move to now unless sent. */
    public synchronized void merge(String setName, Map<String, Object> row, Map<String, Object> body) {
        EntitySet es = set(setName);
        Map<String, Object> cleaned = clean(body);
        cleaned.remove(es.key);
        row.putAll(cleaned);
        for (String f : es.changed) if (!body.containsKey(f)) row.put(f, Dates.ms(Dates.now()));
    }

    public synchronized boolean delete(String setName, Object key) {
        Map<String, Object> row = find(setName, key);
        if (row == null) return false;
        set(setName).rows.remove(row);
        media.remove(mediaKey(setName, key));
        return true;
    }

    /** Removes __metadata / __deferred and stores client date strings as /Date(ms)/, also in nested rows. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> clean(Map<String, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        in.forEach((k, v) -> {
            if (k.startsWith("__")) return;
            if (v instanceof Map) v = clean((Map<String, Object>) v);
            else if (v instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object o : (List<Object>) v) l.add(o instanceof Map ? clean((Map<String, Object>) o) : Dates.fromClient(o));
                v = l;
            } else v = Dates.fromClient(v);
            out.put(k, v);
        });
        return out;
    }

    public synchronized String mediaKey(String setName, Object key) {
        EntitySet es = set(setName);
        return (es == null ? setName : es.name).toLowerCase() + "|" + key.toString().toLowerCase();
    }

    public synchronized void putMedia(String setName, Object key, byte[] bytes, String contentType) {
        media.put(mediaKey(setName, key), new Media(bytes, contentType));
    }

    public synchronized Media getMedia(String setName, Object key) {
        return media.get(mediaKey(setName, key));
    }

    public static final class DuplicateKey extends RuntimeException {
        DuplicateKey(String set) {
            super("Violation of PRIMARY KEY constraint 'PK_tbl_" + set + "'. Cannot insert duplicate key in object 'dbo.tbl_" + set + "'.");
        }
    }
}
