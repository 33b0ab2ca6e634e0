// Stand-in for the company's WCF data service (BauMobil), and the maker's update service: the service operations the app calls
// (GET /<Operation>?name=value..). Each answer is computed from the stored entity sets. A primitive or
// complex result is sent as {"d":{"<Operation>":value}}, a list as {"d":[..]} (verbose JSON, OData V1).
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import stubs.server.Server.Request;
import stubs.server.Server.Response;

final class Operations {
    private static final Set<String> NAMES = Set.of(("version config getdeviceinfo setfirebaseid resetdeviceinfo setupdateflag "
            + "getupdatetableslist getleistungsverzeichnis getleistungsverzeichnis_id_lv getabwesenheitenaktivemitarbeiter getcontainergeraete "
            + "getchangedcontainergeraete updatecontainergeraete getmerkmal getmerkmale createdummyfahrzeuggeraetqualifikation "
            + "deletefahrzeuggeraetqualifikation getgeraeteonkostenstellenwithexpiredqualification getgeraeteonkostenstellenwithexpiredqualificationcount "
            + "setkostenstellenfield setkmbetriebsstunden getgereatezahlerstand getgeraetedetails getfahrzeugdetails getgeraetefuehrer "
            + "getstandorteonbauvorhaben getkostenstellenstandorte getgeraetstandorte createdummykostenstellendokument createbautagebuch "
            + "getfotowithminithumb createservertumbnail gettransferguid gettransferguidbybelegnummer updatetransfergeliefert "
            + "getgeraeteintransfer bookgeraetmeldungen checkupdate").split(" "));
    private static final String MERKMALE = "tbl_FahrzeugGeraet_Qualifikation", DOCS = "Kostenstelle_Dokumente";
    private final Store store;

    Operations(Store store) { this.store = store; }

    boolean handles(String name) { return NAMES.contains(name.toLowerCase()); }

    Response call(String name, Map<String, String> p, Request req) {
        Object result;
        synchronized (store) { result = run(name.toLowerCase(), p, req); }
        if (result == null) return Service.error(404, "Resource not found for the segment '" + name + "'.");
        if (result instanceof List) return Response.json(200, Map.of("d", result));
        return Response.json(200, Map.of("d", map(name, result)));
    }

    private static String str(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) return null;
        v = v.trim();
        return v.length() >= 2 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1) : v;
    }

    private static long num(Map<String, String> p, String name) {
        try { return Long.parseLong(str(p, name)); } catch (RuntimeException e) { return 0; }
    }

    private static boolean same(Object a, Object b) { return a != null && b != null && Filter.compare(a, b) == 0; }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The rows of a nested collection (e.g. tbl_Bestellung_Positionen) of a row. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> children(Map<String, Object> row, String nav) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (row.get(nav) instanceof List) for (Object o : (List<Object>) row.get(nav)) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    private static double dbl(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : 0.0; }

    private List<Map<String, Object>> where(String set, String field, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : store.rows(set)) if (same(r.get(field), value)) out.add(r);
        return out;
    }

    private Map<String, Object> device(Map<String, String> p, Request req) {
        String id = str(p, "ID") != null ? str(p, "ID") : str(p, "DeviceID") != null ? str(p, "DeviceID") : req.header("ID");
        return id == null ? null : store.find("Endgeraete", id);
    }

    /** True when dotted version a is above b (missing parts count as 0). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? part(x[i]) : 0, v = i < y.length ? part(y[i]) : 0;
            if (u != v) return u > v;
        }
        return false;
    }

    private static long part(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** Name and kind ("GE", "FA", "BA") of a cost centre. */
    private String[] costCentre(Object id) {
        for (String[] s : new String[][] {{"Geraete", "GE"}, {"Fahrzeuge", "FA"}, {"Bauvorhaben", "BA"}}) {
            Map<String, Object> r = store.findBy(s[0], "ID_Kostenstelle", id);
            if (r != null) return new String[] {String.valueOf(r.get("Bezeichnung")), s[1], s[0]};
        }
        return new String[] {"", "GE", null};
    }

    @SuppressWarnings("unchecked")
    private Object run(String op, Map<String, String> p, Request req) {
        Map<String, Object> dev;
        switch (op) {
            case "version": return store.version;
            case "checkupdate": {   // update service: the newest release (Updates_Android) above the app's Softwareversion, else 0
                long newest = 0;
                String version = str(p, "Softwareversion");
                for (Map<String, Object> r : store.rows("Updates_Android"))
                    if (newer(String.valueOf(r.get("Softwareversion")), version)) {
                        version = String.valueOf(r.get("Softwareversion"));
                        newest = ((Number) r.get("ID")).longValue();
                    }
                return newest;
            }
            case "config": return store.rows("Config").isEmpty() ? null : store.rows("Config").get(0);
            case "getdeviceinfo": {
                String id = str(p, "ID") != null ? str(p, "ID") : req.header("ID");
                if (id == null) return null;
                dev = store.find("Endgeraete", id);
                if (dev == null) {
                    Map<String, Object> m = map("Device_ID", id, "Device_Key", UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8).toUpperCase());
                    Map<String, Object> emp = str(p, "UserName") == null ? null : store.findBy("Mitarbeiter", "Email", str(p, "UserName"));
                    if (emp != null) m.put("ID_PersonalNr_Erfasser", emp.get("ID_PersonalNr"));
                    dev = store.insert("Endgeraete", m);
                }
                for (String k : new String[] {"Softwareversion", "UserName", "UserInfo"}) if (str(p, k) != null) dev.put(k, str(p, k));
                dev.put("Datum_Uebertragung", Dates.ms(Dates.now()));
                Map<String, Object> out = map("__metadata", map("type", "bauMobilModel.DeviceInfo"));
                out.putAll(dev);
                return out;
            }
            case "setfirebaseid": case "resetdeviceinfo": case "setupdateflag": {
                dev = device(p, req);
                if (dev == null) return Boolean.FALSE;
                if (op.equals("setfirebaseid")) dev.put("FirebaseID", str(p, "FirebaseID"));
                else if (op.equals("resetdeviceinfo")) dev.put("ResetPending", false);
                else dev.put("Datum_Sync", Dates.ms(Dates.now()));
                return Boolean.TRUE;
            }
            case "getupdatetableslist": {
                Long since = Dates.toMs(str(p, "timestamp"));
                Set<String> codes = new LinkedHashSet<>();
                for (Store.EntitySet es : store.sets.values())
                    if (es.code != null && es.group == num(p, "tablegroup") && !es.changed.isEmpty() && !store.changedSince(es.name, since).isEmpty()) codes.add(es.code);
                return new ArrayList<>(codes);
            }
            case "getleistungsverzeichnis": case "getleistungsverzeichnis_id_lv": return serviceItems(p);
            case "getabwesenheitenaktivemitarbeiter": {
                Long from = Dates.toMs(str(p, "Fromdate")), to = Dates.toMs(str(p, "ToDate"));
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> r : store.rows("Abwesenheiten")) {
                    Map<String, Object> emp = store.find("Mitarbeiter", r.get("PersNr"));
                    if (emp == null || Filter.compare(emp.get("Aktiv"), 1L) < 0) continue;
                    Long a = Dates.toMs(r.get("AbwesendVon")), b = Dates.toMs(r.get("AbwesendBis"));
                    if ((to == null || a == null || a <= to) && (from == null || b == null || b >= from)) out.add(r);
                }
                return out.subList(0, (int) Math.min(out.size(), p.get("MaxRecs") == null ? out.size() : num(p, "MaxRecs")));
            }
            case "getcontainergeraete": return where("ContainerGeraete", "ID_ContainerKostenstelle", num(p, "KostenstelleID"));
            case "getchangedcontainergeraete": return store.changedSince("ContainerGeraete", Dates.toMs(str(p, "timestamp")));
            case "updatecontainergeraete": {
                long container = num(p, "ContainerID");
                for (String sub : Service.list(str(p, "DeletedSubs")))
                    store.setOrCreate("ContainerGeraete").rows.removeIf(r -> same(r.get("ID_ContainerKostenstelle"), container) && same(r.get("ID_Kostenstelle"), sub));
                for (String sub : Service.list(str(p, "NewSubs"))) {
                    String[] cc = costCentre(sub);
                    store.insert("ContainerGeraete", map("ID_ContainerKostenstelle", container, "ID_Kostenstelle", Long.parseLong(sub),
                            "Bezeichnung", cc[0], "Kostenstellen_Art", cc[1], "Mode", 1L, "Mobilerfassbar", true, "Aktiv", true));
                }
                return where("ContainerGeraete", "ID_ContainerKostenstelle", container);
            }
            case "getmerkmal": {
                Map<String, Object> r = store.find(MERKMALE, num(p, "ID"));
                return r == null ? null : merkmal(r, false);
            }
            case "getmerkmale": {
                long cc = num(p, "ID_Kostenstelle");
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> r : where(MERKMALE, "ID_Referenz", cc)) out.add(merkmal(r, false));
                if ("true".equalsIgnoreCase(str(p, "IncludeContainer")))
                    for (Map<String, Object> c : where("ContainerGeraete", "ID_ContainerKostenstelle", cc))
                        for (Map<String, Object> r : where(MERKMALE, "ID_Referenz", c.get("ID_Kostenstelle"))) out.add(merkmal(r, true));
                return out;
            }
            case "createdummyfahrzeuggeraetqualifikation":
                return store.insert(MERKMALE, map("ID_Referenz", num(p, "ID_Kostenstelle"), "ID_Qualifikation", num(p, "ID_Merkmal"),
                        "Aktiv", true, "Erinnerung", false, "Wert_Zahl", 0.0)).get(store.set(MERKMALE).key);
            case "deletefahrzeuggeraetqualifikation": {
                Map<String, Object> r = store.find(MERKMALE, num(p, "ID_Merkmal"));
                if (r == null) return 0L;
                if ("true".equalsIgnoreCase(str(p, "OnlyDokument"))) {
                    store.media.remove(store.mediaKey(MERKMALE, num(p, "ID_Merkmal")));
                    r.put("DokumentName", null);
                } else store.delete(MERKMALE, num(p, "ID_Merkmal"));
                return 1L;
            }
            case "getgeraeteonkostenstellenwithexpiredqualification": return expired(p);
            case "getgeraeteonkostenstellenwithexpiredqualificationcount": return (long) expired(p).size();
            case "setkostenstellenfield": {
                String[] cc = costCentre(num(p, "ID_Kostenstelle"));
                if (cc[2] == null || str(p, "FieldName") == null) return Boolean.FALSE;
                store.merge(cc[2], store.findBy(cc[2], "ID_Kostenstelle", num(p, "ID_Kostenstelle")), map(str(p, "FieldName"), str(p, "Value")));
                return Boolean.TRUE;
            }
            case "setkmbetriebsstunden": {
                double value = Double.parseDouble(str(p, "Zaehlerstand").replace(',', '.'));
                Long when = Dates.toMs(str(p, "Zaehlerdatum"));
                store.insert("Zaehlerstaende", map("ID_Kostenstelle", num(p, "ID_Kostenstelle"), "Datum", Dates.ms(when == null ? Dates.now() : when), "Zaehlerstand", value));
                Map<String, Object> g = store.findBy("Geraete", "ID_Kostenstelle", num(p, "ID_Kostenstelle"));
                if (g != null) store.merge("Geraete", g, map("ZaehlerStand", value));
                return Boolean.TRUE;
            }
            case "getgereatezahlerstand": return currentCounter(num(p, "ID"));
            case "getgeraetedetails": case "getfahrzeugdetails": return details(num(p, "ID_Kostenstelle"));
            case "getgeraetefuehrer": {
                Map<String, Object> e = store.find("Mitarbeiter", num(p, "ID_PersonalNr"));
                return e == null ? null : map("Name", e.get("Name"), "Vorname", e.get("Vorname"), "Email", e.get("Email"), "TelefonMobil", e.get("TelefonMobil"));
            }
            case "getstandorteonbauvorhaben": case "getkostenstellenstandorte": {       // newest location of each device on the sites
                List<String> bv = op.startsWith("getstandorte") ? List.of(String.valueOf(num(p, "ID_Kostenstelle_Bauvorhaben"))) : Service.list(str(p, "BV"));
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> l : lastLocations().values()) if (bv.isEmpty() || bv.contains(String.valueOf(l.get("LastBauvorhaben")))) out.add(location(l));
                return out;
            }
            case "getgeraetstandorte": {
                List<Map<String, Object>> out = new ArrayList<>(where("GeraeteStandorte", "ID_Kostenstelle", num(p, "ID_Kostenstelle")));
                out.sort((x, y) -> Filter.compare(y.get("LastDatum"), x.get("LastDatum")));
                return out.subList(0, (int) Math.min(out.size(), p.get("MaxAmount") == null ? out.size() : num(p, "MaxAmount")));
            }
            case "createdummykostenstellendokument":
                return store.insert(DOCS, map("ID_Kostenstelle", num(p, "ID_Kostenstelle"), "Beschreibung", "Foto", "DeviceID", str(p, "DeviceID"))).get("ID");
            case "createbautagebuch": return constructionDiary(p);
            case "getfotowithminithumb": {
                List<Map<String, Object>> out = new ArrayList<>();
                int size = (int) Math.max(16, num(p, "ThumbnailSize") == 0 ? 120 : num(p, "ThumbnailSize"));
                for (Map<String, Object> f : where("Fotos", "FotoDokumentID", num(p, "FotoDokumentID"))) {
                    Store.Media md = store.getMedia("Fotos", f.get("FotoId"));
                    if (md == null) continue;
                    Reports.Thumb t = Reports.thumbnail(md.bytes, size);
                    out.add(map("FotoId", f.get("FotoId"), "DateTaken", f.get("DateTaken"), "DateAdded", f.getOrDefault("DateAdded", f.get("Datum_Aenderung")),
                            "Orientation", f.get("Orientation"), "Latitude", f.get("Latitude"), "Longitude", f.get("Longitude"), "FileSize", (long) md.bytes.length,
                            "ThumbnailWidth", (long) t.width, "ThumbnailHight", (long) t.height, "Thumbnail", Base64.getEncoder().encodeToString(t.bytes)));
                }
                return out;
            }
            case "createservertumbnail": {
                Map<String, Object> f = store.find("Fotos", num(p, "ID"));
                Store.Media md = store.getMedia("Fotos", num(p, "ID"));
                if (f == null || md == null) return null;
                f.put("Tumbnail", Base64.getEncoder().encodeToString(Reports.thumbnail(md.bytes, 160).bytes));
                return Boolean.TRUE;
            }
            case "gettransferguid": case "gettransferguidbybelegnummer": {
                String code = op.equals("gettransferguid") ? str(p, "Barcode") : str(p, "Belegnummer");
                for (Map<String, Object> t : store.rows("Geraete_Transfer"))
                    if (same(t.get("ID_GeraeteTransfer"), code) || same(t.get("BelegNummer"), code) || same(t.get("Barcode"), code)) return t.get("ID_GeraeteTransfer");
                return null;
            }
            case "updatetransfergeliefert": {
                Map<String, Object> t = store.find("Geraete_Transfer", str(p, "UUID"));
                if (t == null) return null;
                String part = str(p, "TeillieferungUUID");   // a partial delivery names the delivered positions' ID_Guid
                boolean all = part == null || part.isEmpty() || part.equals("null");
                for (Map<String, Object> pos : children(t, "tbl_Geraete_Transfer_Position"))
                    if (all || part.contains(String.valueOf(pos.get("ID_Guid")))) pos.put("geliefert", 1L);
                store.merge("Geraete_Transfer", t, map("ID_Kostenstelle_Zugang", num(p, "ID_Kostenstelle"), "ID_PersonalNr_Erfasser_Annahme", num(p, "ID_Erfasser"),
                        "ID_PersonalNr_Aenderung", num(p, "ID_Erfasser"), "Infotext", str(p, "Infotext"), "BelegStatus", all ? 5L : 4L,
                        "Datum_Geliefert", Dates.ms(Dates.toMs(str(p, "Datumgeliefert")) == null ? Dates.now() : Dates.toMs(str(p, "Datumgeliefert"))),
                        "ID_Teillieferung", str(p, "TeillieferungUUID")));
                for (Map<String, Object> pos : children(t, "tbl_Geraete_Transfer_Position"))
                    if (same(pos.get("geliefert"), 1L)) addLocation(pos.get("ID_Kostenstelle"), num(p, "ID_Kostenstelle"), num(p, "ID_Erfasser"), Dates.ms(Dates.now()));
                return t.get("ID_GeraeteTransfer");
            }
            case "getgeraeteintransfer": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> t : store.rows("Geraete_Transfer"))
                    if (same(t.get("BelegStatus"), 1L) || same(t.get("BelegStatus"), 2L) || same(t.get("BelegStatus"), 3L))   // new, released, on the way
                        for (Map<String, Object> pos : children(t, "tbl_Geraete_Transfer_Position"))
                            if (!same(pos.get("geliefert"), 1L)) out.add(map("IDGeraet", pos.get("ID_Kostenstelle"), "IDTransfer", t.get("ID_GeraeteTransfer")));
                return out;
            }
            case "bookgeraetmeldungen": {
                long count = 0;
                for (Map<String, Object> m : store.rows("GeraeteMeldungen")) {
                    if (Boolean.TRUE.equals(m.get("Gebucht"))) continue;
                    m.put("Gebucht", true);
                    addLocation(m.get("ID_Kostenstelle_Geraet"), m.get("ID_Kostenstelle_Bauvorhaben"), m.get("ID_PersonalNr_Erfasser"), m.get("StartDatum"));
                    count++;
                }
                return count;
            }
            default: return null;
        }
    }

    /** After a POST: uploaded hour records and device changes move the devices' locations. */
    @SuppressWarnings("unchecked")
    void afterInsert(String set, Map<String, Object> row) {
        synchronized (store) {
            if (set.equalsIgnoreCase("Stundenerfassung")) {
                for (Map<String, Object> g : children(row, "tbl_Stundenerfassung_Geraet"))
                    addLocation(g.get("ID_Kostenstelle_Geraet"), g.get("ID_Kostenstelle_Bauvorhaben"), row.get("ID_PersonalNr_Erfasser"), g.get("Datum"));
                for (Map<String, Object> f : children(row, "tbl_Stundenerfassung_Fahrer"))
                    addLocation(f.get("ID_Kostenstelle_Fahrzeug"), f.get("ID_Kostenstelle_Bauvorhaben"), row.get("ID_PersonalNr_Erfasser"), f.get("Datum"));
            } else if (set.equalsIgnoreCase("GeraeteVeraenderung")) {
                for (Map<String, Object> g : children(row, "tbl_GeraeteVeraenderung_Position"))
                    addLocation(g.get("ID_Kostenstelle_Geraet"), row.get("ID_Kostenstelle_Zugang"), row.get("ID_PersonalNr_Erfasser"), row.get("Datum"));
            }
        }
    }

    /** After PUT/MERGE: a signature (Bild, Beschreibung = signer) sent for a construction diary signs its PDF. */
    @SuppressWarnings("unchecked")
    void afterUpdate(String set, Map<String, Object> row) {
        synchronized (store) {
            if (!set.equalsIgnoreCase(DOCS) || row.get("Bild") == null || !(row.get("Zeilen") instanceof List)) return;
            List<String> lines = new ArrayList<>((List<String>) row.get("Zeilen"));
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            lines.add("Digital unterschrieben von " + row.get("Beschreibung") + " am " + f.format(new Date()));
            store.putMedia(DOCS, row.get("ID"), Reports.pdf("Bautagebuch (unterschrieben)", lines), "application/pdf");
        }
    }

    private void addLocation(Object device, Object site, Object recorder, Object date) {
        if (device == null || site == null) return;
        store.insert("GeraeteStandorte", map("ID_Kostenstelle", device, "LastBauvorhaben", site, "LastErfasser", recorder == null ? 0L : recorder,
                "LastDatum", date == null ? Dates.ms(Dates.now()) : date));
    }

    /** The newest location row of every device. */
    private Map<String, Map<String, Object>> lastLocations() {
        Map<String, Map<String, Object>> last = new TreeMap<>();
        for (Map<String, Object> r : store.rows("GeraeteStandorte")) {
            String k = String.valueOf(r.get("ID_Kostenstelle"));
            Map<String, Object> old = last.get(k);
            if (old == null || Filter.compare(r.get("LastDatum"), old.get("LastDatum")) >= 0) last.put(k, r);
        }
        return last;
    }

    private Map<String, Object> location(Map<String, Object> l) {
        String[] cc = costCentre(l.get("ID_Kostenstelle"));
        Map<String, Object> bv = store.findBy("Bauvorhaben", "ID_Kostenstelle", l.get("LastBauvorhaben"));
        return map("ID_Kostenstelle", l.get("ID_Kostenstelle"), "LastBauvorhaben", l.get("LastBauvorhaben"), "LastErfasser", l.get("LastErfasser"),
                "Bezeichnung", cc[0], "Standort", bv == null ? null : bv.get("Bezeichnung") + ", " + bv.get("Ort"),
                "ID_Kostenstellen_Art", cc[1], "LastDatum", l.get("LastDatum"));
    }

    private Map<String, Object> lastCounter(Object costCentre) {
        Map<String, Object> last = null;
        for (Map<String, Object> r : where("Zaehlerstaende", "ID_Kostenstelle", costCentre))
            if (last == null || Filter.compare(r.get("Datum"), last.get("Datum")) >= 0) last = r;
        return last;
    }

    /** The current counter reading of a device: its newest reading row, else the device's own ZaehlerStand. */
    private double currentCounter(long id) {
        Map<String, Object> last = lastCounter(id);
        if (last != null) return ((Number) last.get("Zaehlerstand")).doubleValue();
        Map<String, Object> g = store.findBy("Geraete", "ID_Kostenstelle", id);
        return g == null ? 0.0 : dbl(g.get("ZaehlerStand"));
    }

    /** A feature row (tbl_FahrzeugGeraet_Qualifikation) completed from its Qualifikation, its device and its document. */
    private Map<String, Object> merkmal(Map<String, Object> r, boolean inContainer) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[] {"ID_FGQualifikation", "ID_Referenz", "ID_Qualifikation", "Datum_Erinnerung", "DokumentName", "Wert_Datum",
                "Wert_Text", "Gueltig_Von", "Gueltig_Bis", "Zusatzeingabe"}) m.put(k, r.get(k));
        m.putAll(r);
        Map<String, Object> q = store.find("Qualifikation", r.get("ID_Qualifikation"));
        String[] cc = costCentre(r.get("ID_Referenz"));
        m.put("ID_Group", q == null ? 0L : q.get("ID_QualifikationGruppe"));
        m.put("Q_Bezeichnung", q == null ? "" : q.get("Bezeichnung"));
        m.put("Q_Typ", q == null ? 0L : q.get("Typ"));
        m.put("Referenz_Bezeichnung", cc[0]);
        m.put("ID_Schluessel_Referenz_Art", cc[1]);
        if (!(m.get("Wert_Zahl") instanceof Number)) m.put("Wert_Zahl", 0.0);
        if (!(m.get("Erinnerung") instanceof Boolean)) m.put("Erinnerung", false);
        m.put("HasDocument", store.getMedia(MERKMALE, r.get("ID_FGQualifikation")) != null);
        m.put("InContainer", inContainer);
        return m;
    }

    /** Features that are expired or due for a reminder, of devices whose last site is in the BV list (all when empty). */
    private List<Map<String, Object>> expired(Map<String, String> p) {
        List<String> bv = Service.list(str(p, "BV"));
        Map<String, Map<String, Object>> locations = lastLocations();
        long now = Dates.now();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : store.rows(MERKMALE)) {
            Long until = Dates.toMs(r.get("Gueltig_Bis")), remind = Dates.toMs(r.get("Datum_Erinnerung"));
            boolean due = until != null && until <= now || Boolean.TRUE.equals(r.get("Erinnerung")) && remind != null && remind <= now;
            Map<String, Object> loc = locations.get(String.valueOf(r.get("ID_Referenz")));
            if (Boolean.FALSE.equals(r.get("Aktiv")) || !due || !bv.isEmpty() && (loc == null || !bv.contains(String.valueOf(loc.get("LastBauvorhaben"))))) continue;
            Map<String, Object> m = merkmal(r, false);
            Map<String, Object> group = store.find("MerkmalGruppen", m.get("ID_Group"));
            out.add(map("ID_FGQualifikation", m.get("ID_FGQualifikation"), "HasDocument", m.get("HasDocument"), "Erinnerung", m.get("Erinnerung"),
                    "ID_Kostenstelle", r.get("ID_Referenz"), "LastBauvorhaben", loc == null ? 0L : loc.get("LastBauvorhaben"),
                    "Gueltig_Von", r.get("Gueltig_Von"), "Gueltig_Bis", r.get("Gueltig_Bis"), "Datum_Erinnerung", r.get("Datum_Erinnerung"),
                    "Bezeichnung_Geraet", m.get("Referenz_Bezeichnung"), "Q_Bezeichnung", m.get("Q_Bezeichnung"),
                    "Q_Gruppe", group == null ? "" : group.get("Bezeichnung"), "Typ", m.get("ID_Schluessel_Referenz_Art"),
                    "LastDatum", loc == null ? null : loc.get("LastDatum")));
        }
        return out;
    }

    /** Device/vehicle details: the stored row (or the set's defaults) plus counter, features and photo from the other sets. */
    private Map<String, Object> details(long id) {
        Map<String, Object> stored = store.find("Kostenstellen_Details", id);
        Store.EntitySet es = store.set("Kostenstellen_Details");
        Map<String, Object> d = new LinkedHashMap<>();
        if (es != null) es.defaults.forEach((k, v) -> d.put(k, Dates.resolveSeed(v)));
        if (stored != null) d.putAll(stored);
        Map<String, Object> counter = lastCounter(id), vehicle = store.findBy("Fahrzeuge", "ID_Kostenstelle", id);
        d.put("AktuellerStand", currentCounter(id));
        if (counter != null) d.put("AktuellerStandDatum", counter.get("Datum"));
        if (vehicle != null && Dates.toMs(vehicle.get("Erstzulassung")) != null) d.put("Erstzulassung", Dates.ms(Dates.toMs(vehicle.get("Erstzulassung"))));
        d.put("HasMerkmale", !where(MERKMALE, "ID_Referenz", id).isEmpty());
        Object photo = null;
        for (Map<String, Object> doc : where(DOCS, "ID_Kostenstelle", id))
            if (store.getMedia(DOCS, doc.get("ID")) != null && String.valueOf(store.getMedia(DOCS, doc.get("ID")).contentType).startsWith("image")) photo = doc.get("ID");
        d.put("hasPhoto", photo);
        return d;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> serviceItems(Map<String, String> p) {
        Long since = Dates.toMs(str(p, "timestamp"));
        List<Map<String, Object>> recorded = new ArrayList<>(store.rows("Leistungserfassung_LV"));
        for (Map<String, Object> main : store.rows("Leistungserfassung_LV_Main"))
            recorded.addAll(children(main, "tbl_Leistungserfassung_LV"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : store.changedSince("LVPositionen", since)) {
            if (!same(r.get("ID_Kostenstelle_Bauvorhaben"), num(p, "bauvorhaben")) || p.get("ID_LV") != null && !same(r.get("ID_LV"), num(p, "ID_LV"))) continue;
            Map<String, Object> m = new LinkedHashMap<>(r);
            m.putIfAbsent("IDParent", r.getOrDefault("ID_Parent", 0L));
            m.putIfAbsent("Einzelpreis", r.getOrDefault("Einzelpreis1", 0.0));
            double qty = 0, hours = 0;
            for (Map<String, Object> e : recorded)
                if (same(e.get("PosNr_Gesamt"), r.get("PosNr_Gesamt")) && same(e.get("ID_Kostenstelle_Bauvorhaben"), r.get("ID_Kostenstelle_Bauvorhaben"))) {
                    qty += dbl(e.get("Menge"));
                    hours += dbl(e.get("MA_Std"));
                }
            m.put("Summe_Menge", qty);
            m.put("Summe_Stunden", hours);
            out.add(m);
        }
        return out;
    }

    /** CreateBauTageBuch: a PDF of the site's recorded hours, stored as a Kostenstelle_Dokumente entry; answers its guid. */
    private Object constructionDiary(Map<String, String> p) {
        long site = num(p, "KostenstelleID");
        Long from = Dates.toMs(str(p, "Fromdate")), to = Dates.toMs(str(p, "Todate"));
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> lines = new ArrayList<>();
        lines.add("Bauvorhaben: " + site + " " + costCentre(site)[0]);
        p.forEach((k, v) -> lines.add(k + " = " + v));
        for (Map<String, Object> rec : store.rows("Stundenerfassung"))
            for (Map<String, Object> m : children(rec, "tbl_Stundenerfassung_Mitarbeiter")) {
                if (!same(m.get("ID_Kostenstelle"), site)) continue;
                Long t = Dates.toMs(m.get("Datum"));
                if (t == null || from != null && t < from - 86_400_000L || to != null && t > to + 86_400_000L) continue;
                Map<String, Object> emp = store.find("Mitarbeiter", m.get("ID_PersonalNr"));
                lines.add(day.format(new Date(t)) + "  " + (emp == null ? m.get("ID_PersonalNr") : emp.get("Name") + ", " + emp.get("Vorname"))
                        + "  " + m.get("ID_Schluessel_Stundenart") + "  " + m.get("Gesamtstunden") + " h");
            }
        Map<String, Object> doc = store.insert(DOCS, map("ID_Kostenstelle", site, "Beschreibung", "Bautagebuch", "DeviceID", str(p, "DeviceID"), "Zeilen", lines));
        store.putMedia(DOCS, doc.get("ID"), Reports.pdf("Bautagebuch", lines), "application/pdf");
        return doc.get("ID");
    }
}
