// Stand-in for the company's WCF data service (BauMobil): request routing and the generic OData v2 (verbose JSON)
// entity-set protocol: GET with $filter/$orderby/$top/$skip/$select/$expand/$inlinecount/$count, key access Set(12) or
// Set(guid'..'), navigation Set(1)/Child, media Set(1)/$value, POST (JSON insert or media upload), PUT, MERGE, DELETE.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Server.Request;
import stubs.server.Server.Response;

final class Service {
    private static final Pattern SEGMENT = Pattern.compile("([^(/]+)(?:\\((.*?)\\))?(?:/(.*))?");
    final Store store;
    private final Operations ops;

    Service(Store store) {
        this.store = store;
        this.ops = new Operations(store);
    }

    static Response error(int status, String message) {
        return Response.json(status, Map.of("error", Map.of("code", "", "message", Map.of("lang", "en-US", "value", String.valueOf(message)))));
    }

    Response handle(Request req) {
        String method = req.method;
        String override = req.header("X-HTTP-Method") != null ? req.header("X-HTTP-Method") : req.header("X-HTTP-Method-Override");
        if (method.equals("POST") && override != null) method = override.toUpperCase();
        if (method.equals("HEAD")) method = "GET";
        String target = req.target;
        if (target.startsWith("http")) target = target.substring(Math.max(0, target.indexOf('/', target.indexOf("//") + 2)));
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
        if (path.toLowerCase().contains("%3f")) {            // "?$filter=.." encoded once more by the client
            String decoded = decode(path, false);
            int q2 = decoded.indexOf('?');
            query = decoded.substring(q2 + 1) + (query.isEmpty() ? "" : "&" + query);
            path = decoded.substring(0, q2);
        }
        path = decode(path, false).trim();
        Map<String, String> params = parseQuery(query);
        String lower = path.toLowerCase();
        if (lower.contains("/reportserver/"))
            return Reports.report(path.substring(path.lastIndexOf('/') + 1), params);
        int svc = lower.indexOf(".svc");
        String resource = (svc >= 0 ? path.substring(svc + 4) : path).replaceAll("^/+|/+$", "");
        if (resource.isEmpty()) return Response.json(200, Map.of("d", Map.of("EntitySets", new ArrayList<>(store.sets.keySet()))));
        Matcher m = SEGMENT.matcher(resource);
        if (!m.matches()) return error(400, "Bad request path " + resource);
        String name = m.group(1).trim(), keyText = m.group(2), rest = m.group(3) == null ? "" : m.group(3).trim();
        try {
            if (ops.handles(name)) return ops.call(name, params, req);
            String fnSet = store.functions.get(name);
            if (fnSet != null) return collection(store.changedSince(fnSet, Dates.toMs(params.get("datum"))), params);   // >= 1.8.104 form
            Object key = keyText == null || keyText.isBlank() ? null : Store.parseKey(keyText);
            switch (method) {
                case "GET": return get(name, key, rest, params);
                case "POST": return post(name, req);
                case "PUT": return put(name, key, rest, req);
                case "MERGE": case "PATCH": return merge(name, key, req);
                case "DELETE": return store.delete(name, key) ? new Response(204, null, null) : notFound(name);
                default: return error(405, "Method " + method + " not supported");
            }
        } catch (Store.DuplicateKey e) {
            return error(500, e.getMessage());
        } catch (IllegalArgumentException e) {
            return error(400, e.getMessage());
        }
    }

    private static Response notFound(String what) { return error(404, "Resource not found for the segment '" + what + "'."); }

    @SuppressWarnings("unchecked")
    private Response get(String name, Object key, String rest, Map<String, String> params) {
        Store.EntitySet es = store.set(name);
        if (es == null) return notFound(name);
        if (key == null) {
            if (rest.equals("$count")) return Response.text(200, "text/plain", String.valueOf(query(es.rows, params).size()));
            return collection(es.rows, params);
        }
        Map<String, Object> row = store.find(name, key);
        if (row == null) return notFound(name + "(" + key + ")");
        if (rest.equals("$value")) {
            Store.Media md = store.getMedia(name, key);
            return md == null ? notFound(name + "(" + key + ")/$value") : new Response(200, md.contentType, md.bytes);
        }
        if (rest.isEmpty()) {
            if (params.get("$filter") != null && !Filter.matches(Filter.parse(params.get("$filter")), row)) return notFound(name);
            return Response.json(200, Map.of("d", project(row, params, true)));
        }
        String nav = rest.replaceAll("/.*", "");
        if (row.get(nav) instanceof List) return collection((List<Map<String, Object>>) row.get(nav), params);
        Store.EntitySet child = store.set(nav);
        if (child == null) return notFound(nav);
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> r : child.rows) if (Filter.compare(r.get(es.key), key) == 0) rows.add(r);
        }
        return collection(rows, params);
    }

    /** $filter, $orderby, $skip, $top applied to rows. */
    List<Map<String, Object>> query(List<Map<String, Object>> rows, Map<String, String> params) {
        List<Map<String, Object>> out;
        synchronized (store) { out = new ArrayList<>(rows); }
        String filter = params.get("$filter");
        if (filter != null && !filter.isBlank()) {
            Function<Map<String, Object>, Object> f = Filter.parse(filter);
            out.removeIf(r -> !Filter.matches(f, r));
        }
        String orderby = params.get("$orderby");
        if (orderby != null && !orderby.isBlank()) {
            Comparator<Map<String, Object>> cmp = null;
            for (String part : orderby.split(",")) {
                String[] p = part.trim().split("\\s+");
                Comparator<Map<String, Object>> c = (a, b) -> Filter.compare(a.get(p[0]), b.get(p[0]));
                if (p.length > 1 && p[1].equalsIgnoreCase("desc")) c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            out.sort(cmp);
        }
        int skip = intParam(params, "$skip", 0), top = intParam(params, "$top", Integer.MAX_VALUE);
        return out.subList(Math.min(skip, out.size()), (int) Math.min(out.size(), (long) skip + top));
    }

    private static int intParam(Map<String, String> params, String name, int dflt) {
        String v = params.get(name);
        // A blank or non-numeric $top or $skip falls back to the default here. An OData service
        // rejects such a value as a bad request (400).
        try { return v == null || v.isBlank() ? dflt : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** A V1 collection {"d":[..]}, or {"d":{"results":[..],"__count":"n"}} when $inlinecount=allpages. */
    Response collection(List<Map<String, Object>> rows, Map<String, String> params) {
        List<Map<String, Object>> all = query(rows, Map.of("$filter", params.getOrDefault("$filter", ""), "$orderby", params.getOrDefault("$orderby", "")));
        List<Map<String, Object>> page = query(all, Map.of("$skip", params.getOrDefault("$skip", ""), "$top", params.getOrDefault("$top", "")));
        List<Object> out = new ArrayList<>();
        synchronized (store) { for (Map<String, Object> r : page) out.add(project(r, params, false)); }
        if ("allpages".equalsIgnoreCase(params.get("$inlinecount")))
            return Response.json(200, Map.of("d", Map.of("results", out, "__count", String.valueOf(all.size()))));
        return Response.json(200, Map.of("d", out));
    }

    /** Copy of the row with $select applied; nested collections only when named in $expand (or all, for single rows). */
    private static Map<String, Object> project(Map<String, Object> row, Map<String, String> params, boolean single) {
        Set<String> select = names(params.get("$select")), expand = names(params.get("$expand"));
        Map<String, Object> out = new LinkedHashMap<>();
        row.forEach((k, v) -> {
            boolean nested = v instanceof List;
            if (nested && !expand.contains(k.toLowerCase()) && !(single && expand.isEmpty())) return;
            if (!select.isEmpty() && !select.contains(k.toLowerCase()) && !select.contains("*") && !(nested && expand.contains(k.toLowerCase()))) return;
            out.put(k, v);
        });
        return out;
    }

    private static Set<String> names(String list) {
        Set<String> s = new HashSet<>();
        if (list != null) for (String n : list.split(",")) if (!n.isBlank()) s.add(n.trim().replaceAll("/.*", "").toLowerCase());
        return s;
    }

    private static boolean isJson(Request req) {
        String ct = req.header("Content-Type");
        String body = new String(req.body, StandardCharsets.UTF_8).trim();
        return body.startsWith("{") && (ct == null || ct.toLowerCase().contains("json"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonBody(Request req) {
        Object v = Json.parse(new String(req.body, StandardCharsets.UTF_8));
        if (!(v instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        Map<String, Object> m = (Map<String, Object>) v;
        return m.get("d") instanceof Map && m.size() == 1 ? (Map<String, Object>) m.get("d") : m;
    }

    private Response post(String name, Request req) {
        // OData v2 defines $batch as a multipart request that the service carries out. This stub
        // answers every $batch with 501, so a client path that depends on it fails here.
        if (name.equals("$batch")) return error(501, "$batch is not supported by this stand-in (the client needs it only for servers < 1.7.405)");
        Map<String, Object> row;
        if (isJson(req)) {
            row = store.insert(name, jsonBody(req));
            ops.afterInsert(store.set(name).name, row);
        } else {
            row = store.insert(name, mediaFields(req));
            store.putMedia(name, row.get(store.set(name).key), req.body, contentType(req));
        }
        synchronized (store) { return Response.json(201, Map.of("d", new LinkedHashMap<>(row))); }
    }

    private static Map<String, Object> mediaFields(Request req) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("FileName", req.header("Slug"));
        m.put("ContentType", contentType(req));
        m.put("FileSize", (long) req.body.length);
        return m;
    }

    private static String contentType(Request req) {
        String ct = req.header("Content-Type");
        byte[] b = req.body;
        if (ct == null || ct.toLowerCase().contains("json")) {     // the client leaves application/json on file uploads
            if (b.length > 3 && b[0] == '%' && b[1] == 'P') return "application/pdf";
            if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
            if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
            return "application/octet-stream";
        }
        return ct;
    }

    private Response put(String name, Object key, String rest, Request req) {
        if (key == null) return error(400, "PUT needs a key");
        Map<String, Object> row = store.find(name, key);
        if (rest.equals("$value") || !isJson(req)) {
            Store.EntitySet es = store.setOrCreate(name);
            if (row == null) {
                Map<String, Object> body = mediaFields(req);
                body.put(es.key, key);
                row = store.insert(name, body);
            } else store.merge(name, row, mediaFields(req));
            store.putMedia(name, key, req.body, contentType(req));
            if (rest.equals("$value")) return new Response(204, null, null);
            synchronized (store) { return Response.json(201, Map.of("d", new LinkedHashMap<>(row))); }
        }
        return merge(name, key, req);
    }

    private Response merge(String name, Object key, Request req) {
        Map<String, Object> row = key == null ? null : store.find(name, key);
        if (row == null) return notFound(name + "(" + key + ")");
        store.merge(name, row, jsonBody(req));
        ops.afterUpdate(store.set(name).name, row);
        return new Response(204, null, null);
    }

    /** Splits the query string; also mends "$top=0$filter=.." (a missing '&' in the client). Names ignore case. */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        query = query.replaceAll("(?<=[^&?])\\$(filter|orderby|top|skip|select|expand|inlinecount|format)=", "&\\$$1=");
        for (String part : query.split("&")) {
            if (part.isBlank()) continue;
            if (part.indexOf('=') < 0 && decode(part, true).contains("=")) part = decode(part, false);   // "name%3Dvalue"
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq), true).trim();
            String v = eq < 0 ? "" : decode(part.substring(eq + 1), true);
            params.merge(k, v, (a, b) -> a);
        }
        return params;
    }

    /** Percent-decoding that leaves malformed sequences alone; '+' means space in query strings only. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) out.write(' ');
            else out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

    static List<String> list(String csv) {
        List<String> l = new ArrayList<>();
        if (csv != null) for (String s : Arrays.asList(csv.replace("'", "").split(","))) if (!s.isBlank()) l.add(s.trim());
        return l;
    }
}
