package app.sync;

import android.content.Context;
import android.util.Log;

import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import app.model2.Building;
import app.model2.ItemInfo;
import app.model2.NamedItem;
import app.model2.Tally;
import app.model2.TimeRange;
import app.model2.TripRecord;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BauApiClient {
    private static final String LOG_TAG = "bau-mobil";
    private static final int HTTP_TIMEOUT = 20;
    private static final String JSON_RESULT_KEY = "d";

    private Context context;
    private int clientId;
    private String baseUrl;
    private String authToken;
    private String deviceId;
    private final String logPrefix;

    /**
     * Loads the Bestellung with the given GUID including its positions and returns the status of the first match,
     * or 0 if there is none.
     */
    public int getBestellungCount(String id_Personal) throws IOException {
        String requestUrl = "";
        HttpURLConnection con = null;

        try {
            StringBuilder query = new StringBuilder();
            query.append("?");
            query.append("$filter=");
            query.append(HttpUtils.urlEncode("ID_Guid eq (guid'" + id_Personal + "')"));
            query.append("&$expand=tbl_Bestellung_Positionen");

            requestUrl = baseUrl + "/Bestellung" + query;
            con = HttpUtils.openGet(requestUrl, deviceId);

            try {
                JSONArray bestellungArr = HttpUtils.readResultsArray(con);
                if (bestellungArr.length() - 1 >= 0) {
                    // the connection is left open on this path
                    return parseOrder(bestellungArr.getJSONObject(0)).status;
                }
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d") {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getPlanungList :" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
            return 0;
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG, logPrefix + "IOException getBestellung exception:" + ex.getMessage());
            throw new IOException(ex.getMessage());
        }
    }



    /**
     * Loads the Bestellungen entered by the given person, optionally only those changed since the given date,
     * and returns how many were parsed.
     */
    public int getChangedBestellungCount(Date after_Datum, int filter_ID_Personal) throws IOException {
        String requestUrl = "";
        HttpURLConnection con = null;
        int ret = 0;

        try {
            StringBuilder query = new StringBuilder();
            query.append("?");
            if (after_Datum != null) {
                query.append("$filter=");
                query.append(HttpUtils.urlEncode("Datum_Aenderung ge " + HttpUtils.formatDateTimeUtc(after_Datum) + " and ID_PersonalNr_Erfasser eq " + String.valueOf(filter_ID_Personal)));

            } else {
                query.append("$filter=");
                query.append(HttpUtils.urlEncode("ID_PersonalNr_Erfasser eq " + String.valueOf(filter_ID_Personal)));
            }
            query.append("&$expand=tbl_Bestellung_Positionen");

            requestUrl = baseUrl + "/Bestellung" + query;
            con = HttpUtils.openGet(requestUrl, deviceId);

            try {
                JSONArray bestellungArr = HttpUtils.readResultsArray(con);
                for (int i = 0; i <= bestellungArr.length() - 1; i++) {
                    parseOrder(bestellungArr.getJSONObject(i));
                    ret++;
                }
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d") {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getPlanungList :" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG, logPrefix + "IOException getBestellung exception:" + ex.getMessage());
            throw new IOException(ex.getMessage());
        }

        return ret;
    }


    /**
     * Function: GetGeraeteFuehrer
     * Loads name, first name, e-mail and mobile phone of the equipment operator with the given personnel number.
     */
    public NamedItem getDeviceLeader(int id) throws IOException {
        NamedItem ret = null;
        HttpURLConnection con = null;

        StringBuilder b = new StringBuilder();
        b.append(baseUrl + "/GetGeraeteFuehrer" + "?");
        b.append("ID_PersonalNr=" + id);


        String requestUrl = b.toString();
        try {
            con = HttpUtils.openGet(requestUrl, deviceId);

            try {
                JSONObject json = new JSONObject(HttpUtils.readResponseBody(con));
                JSONObject jsonArr = json.getJSONObject("d");
                ret = new NamedItem();

                ret.setName(jsonArr.getJSONObject("GetGeraeteFuehrer").getString("Name"));
                if (!(jsonArr.getJSONObject("GetGeraeteFuehrer").isNull("Vorname")))
                    ret.setSuffix(jsonArr.getJSONObject("GetGeraeteFuehrer").getString("Vorname"));
                if (!(jsonArr.getJSONObject("GetGeraeteFuehrer").isNull("Email")))
                    ret.setKey(jsonArr.getJSONObject("GetGeraeteFuehrer").getString("Email"));
                if (!(jsonArr.getJSONObject("GetGeraeteFuehrer").isNull("TelefonMobil")))
                    ret.setCode(jsonArr.getJSONObject("GetGeraeteFuehrer").getString("TelefonMobil"));

                while (jsonArr.keys().hasNext())
                    jsonArr.remove(jsonArr.keys().next());
            } catch (JSONException ex) {
                if (ex.getMessage().equals("No value for d")) {
                    Log.d(LOG_TAG, logPrefix + " GetGeraeteFuerer url:" + requestUrl);
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception GetGeraeteFuerer :" + ex.getMessage());
                }
            }
        } catch (WCFioException ex) {
            if (ex.n != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException GetGeraeteFuerer:" + ex.getMessage());
                throw new IOException(ex.getMessage());
            }
        } finally {
            HttpUtils.disconnectQuietly(con);
        }
        return ret;
    }


    /**
     * Query Bauvorhaben, either those with an ADatum on or after the given date or all active ones.
     */
    public ArrayList<Building> getBauvorhabenList(Date after_Datum) throws IOException, JSONException {
        ArrayList<Building> lst = new ArrayList<Building>();
        String requestUrl = "";
        HttpURLConnection con = null;

        StringBuilder query = new StringBuilder();
        query.append("?");
        if (after_Datum != null) {
            query.append("$filter=");
            query.append(HttpUtils.urlEncode(("ADatum_K ge " + HttpUtils.formatDate(after_Datum) + " or ADatum_B ge " + HttpUtils.formatDate(after_Datum) + " or ADatum_P ge " + HttpUtils.formatDate(after_Datum))));
        } else {
            query.append("$filter=");
            query.append(HttpUtils.urlEncode(("Aktiv eq true")));
        }

        requestUrl = baseUrl + "/Bauvorhaben" + query;
        try {
            con = HttpUtils.openGet(requestUrl, deviceId);
            JSONArray bvarray = HttpUtils.readResultsArray(con);

            try {
                for (int i = 0; i <= bvarray.length() - 1; i++) {
                    Building b = new Building();
                    JSONObject bvobj = bvarray.getJSONObject(i);

                    b.setTitle(bvobj.getString("Bezeichnung"));
                    b.setId(bvobj.getInt("ID_Kostenstelle"));
                    b.setInfo(this.optStringOrNull(bvobj, "Info"));
                    b.setCity(bvobj.getString("Ort"));
                    b.setPostalCode(bvobj.getString("Postleitzahl"));
                    b.setDistrict(bvobj.getString("Ortsteil"));
                    if (!bvobj.isNull("ID_Auftraggeber"))
                        b.setClientId(bvobj.getInt("ID_Auftraggeber"));
                    else
                        b.setClientId(0);
                    if (!bvobj.isNull("ID_Bauleiter"))
                        b.setManagerId(bvobj.getInt("ID_Bauleiter"));
                    else
                        b.setManagerId(-2);

                    b.setLongitude(bvobj.getDouble("Laengengrad"));
                    b.setLatitude(bvobj.getDouble("Breitengrad"));

                    b.setRadius(bvobj.getDouble("Radius"));
                    b.setActive(bvobj.getBoolean("Aktiv"));

                    b.setConstructionTypeId(bvobj.getInt("ID_Schluessel_Baustellenart"));

                    b.setStreet(bvobj.getString("Strasse"));
                    b.setHasLv(bvobj.getBoolean("LV"));

                    if (bvobj.has("IstARGE")) {
                        b.setSupervisionRequired(bvobj.getBoolean("GewerbeAufsicht"));
                        b.setIsJointVenture(bvobj.getBoolean("IstARGE"));
                    }
                    if (bvobj.has("GewerbeAufsichtText")) {
                        b.setSupervisionText(bvobj.getString("GewerbeAufsichtText"));
                    }
                    if (bvobj.has("ID_Kostenstelle_ext") && !bvobj.isNull("ID_Kostenstelle_ext")) {
                        b.setExternalCostCenterId(bvobj.getString("ID_Kostenstelle_ext"));
                    }
                    if (bvobj.has("MaxArbeitszeitUeberschreitung") && !bvobj.isNull("MaxArbeitszeitUeberschreitung"))
                        b.setMaxWorkTimeExceeded(bvobj.getBoolean("MaxArbeitszeitUeberschreitung"));

                    if (bvobj.has("AusnahmeGenehmigungVon") && !bvobj.isNull("AusnahmeGenehmigungVon"))
                        b.setExceptionFrom(parseMsDate(bvobj.getString("AusnahmeGenehmigungVon")));

                    if (bvobj.has("AusnahmeGenehmigungBis") && !bvobj.isNull("AusnahmeGenehmigungBis"))
                        b.setExceptionTo(parseMsDate(bvobj.getString("AusnahmeGenehmigungBis")));

                    lst.add(b);
                    while (bvobj.keys().hasNext())
                        bvobj.remove(bvobj.keys().next());
                }
                System.gc();
            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getBauvorhabenList ex:" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
        } catch (WCFioException ex) {
            if (ex.n != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getBauvorhabenList ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        return lst;
    }

    /**
     * Query TextbausteinGruppen
     */
    ArrayList<ItemInfo> getTextBausteinGruppen(Date after_Datum) throws IOException, JSONException {
        ArrayList<ItemInfo> lst = new ArrayList<>();
        HttpURLConnection con = null;

        StringBuilder query = new StringBuilder();
        query.append("?");
        if (after_Datum != null) {
            query.append("$filter=");
            query.append(HttpUtils.urlEncode(("Datum_A ge " + HttpUtils.formatDate(after_Datum))));
        } else {
            query.append("$filter=");
            query.append(HttpUtils.urlEncode(("Aktiv eq true")));
        }

        // newer service versions offer a dedicated function instead of the entity set
        StringBuilder b = new StringBuilder();
        if ((state.AppState.getInstance().getServerVersion().compareTo("1.8.104") >= 0)) {
            b.append(baseUrl + "/getTextbausteinGruppen" + "?");
            b.append(HttpUtils.languageQuery());
            if (after_Datum != null) {
                b.append("&datum=");
                b.append(HttpUtils.encodedDate(after_Datum));
            }
        } else {
            b.append(baseUrl + "/TextbausteinGruppen" + query);
        }

        try {
            con = HttpUtils.openGet(b.toString(), deviceId);
            JSONArray tarray = HttpUtils.readResultsArray(con);

            try {
                for (int i = 0; i <= tarray.length() - 1; i++) {
                    ItemInfo t = new ItemInfo();
                    JSONObject tobj = tarray.getJSONObject(i);
                    t.setStartId(tobj.getInt("ID"));
                    t.setCount(tobj.getInt("Gruppennr"));
                    t.setTitle(tobj.getString("Bezeichnung"));
                    t.setSelected(tobj.getBoolean("Aktiv"));
                    lst.add(t);
                    while (tobj.keys().hasNext()) {
                        tobj.remove(tobj.keys().next());
                    }
                }
            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getTextBausteinGruppe:" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
        } catch (WCFioException ex) {
            if (ex.n != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getTextBausteinGruppe ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        return lst;
    }



    /**
     * Function: GetGeraeteOnKostenstellenWithExpiredQualification
     * Loads the equipment with expired qualifications on the given cost centers.
     */
    public ArrayList<TripRecord> getExpiredQualifications2(String alreadyLoadedCostCenters) {
        ArrayList<TripRecord> list = new ArrayList<>();
        String requestUrl = "";
        HttpURLConnection con = null;

        try {
            StringBuilder query = new StringBuilder();
            query.append("?");
            query.append("DeviceID=");
            query.append(HttpUtils.urlEncode(("'" + deviceId + "'")));
            query.append("&");
            query.append("LoadFromErfassung=true");
            query.append("&");
            query.append("LoadFromPlanung=true");
            query.append("&");
            query.append("BV=");
            query.append(HttpUtils.urlEncode(("'" + alreadyLoadedCostCenters.toString() + "'")));

            requestUrl = baseUrl + "/GetGeraeteOnKostenstellenWithExpiredQualification" + query;
            con = HttpUtils.openGetWithHeaders(requestUrl, HTTP_TIMEOUT, deviceId, false);
            JSONArray expQualArr = HttpUtils.readResultsArray(con);

            try {
                for (int i = 0; i <= expQualArr.length() - 1; i++) {
                    TripRecord e = new TripRecord();
                    JSONObject expQualOb = expQualArr.getJSONObject(i);
                    e.setHours(expQualOb.getInt("ID_FGQualifikation"));
                    e.setLocked(expQualOb.getBoolean("HasDocument"));
                    e.setApproved(expQualOb.getBoolean("Erinnerung"));
                    e.setId(expQualOb.getInt("ID_Kostenstelle"));
                    e.setMinutes(expQualOb.getInt("LastBauvorhaben"));
                    e.setStartDate(parseMsDate(expQualOb.getString("Gueltig_Von")));
                    e.setEndDate(parseMsDate(expQualOb.getString("Gueltig_Bis")));
                    e.setClosedDate(parseMsDate(expQualOb.getString("Datum_Erinnerung")));
                    e.setLabel(expQualOb.getString("Bezeichnung_Geraet"));
                    e.setNote(expQualOb.getString("Q_Bezeichnung"));
                    e.setReference(expQualOb.getString("Q_Gruppe"));
                    e.setArchived(expQualOb.getString("Typ").equals("GE"));
                    e.setReviewDate(parseMsDate(expQualOb.getString("LastDatum")));
                    list.add(e);
                }
                System.gc();
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d") {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception GetGeraeteOnKostenstellenWithExpiredQualificationCount :" + e.getMessage());
                }
            }
        } catch (WCFioException ex) {
            if (ex.n != HttpURLConnection.HTTP_NOT_FOUND) {
                ex.printStackTrace();
                Log.e(LOG_TAG, logPrefix + "IOException GetGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + ex.getMessage());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, logPrefix + "Exception GetGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + e.getMessage());
        }
        return list;
    }




    /**
     * Query TextbausteineUntergruppen
     */
    public ArrayList<Tally> getTextBausteinUntergruppen(Date after_Datum) throws IOException, JSONException {
        ArrayList<Tally> lst = new ArrayList<Tally>();
        HttpURLConnection con = null;

        StringBuilder query = new StringBuilder();
        query.append("?");
        if (after_Datum != null) {
            query.append("$filter=");
            query.append(HttpUtils.urlEncode(("Datum_A ge " + HttpUtils.formatDate(after_Datum))));
        } else {
            query.append("$filter=");
            query.append(HttpUtils.urlEncode(("Aktiv eq true")));
        }

        StringBuilder b = new StringBuilder();
        if ((state.AppState.getInstance().getServerVersion().compareTo("1.8.104") >= 0)) {
            b.append(baseUrl + "/getTextbausteineUntergruppen" + "?");
            b.append(HttpUtils.languageQuery());
            if (after_Datum != null) {
                b.append("&datum=");
                b.append(HttpUtils.encodedDate(after_Datum));
            }
        } else {
            b.append(baseUrl + "/TextbausteineUntergruppen" + query);
        }

        try {
            con = HttpUtils.openGet(b.toString(), deviceId);
            JSONArray tarray = HttpUtils.readResultsArray(con);

            try {
                for (int i = 0; i <= tarray.length() - 1; i++) {
                    Tally t = new Tally();
                    JSONObject tobj = tarray.getJSONObject(i);
                    t.setTotal(tobj.getInt("ID"));
                    t.setFailed(tobj.getInt("Untergruppennr"));
                    t.setCount(tobj.getInt("ID_Textbaustein_Gruppe"));
                    t.setLastError(tobj.getString("Bezeichnung"));
                    t.setHasErrors(tobj.getBoolean("Aktiv"));
                    lst.add(t);
                    while (tobj.keys().hasNext()) {
                        tobj.remove(tobj.keys().next());
                    }
                }
            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getTextBausteinUnterGruppen:" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
        } catch (WCFioException ex) {
            if (ex.n != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.i(LOG_TAG, logPrefix + "IOException getTextBausteinUnterGruppen ex:" + ex.toString());
                Log.e(LOG_TAG, logPrefix + "IOException getTextBausteinUnterGruppen ex:" + ex.getMessage());
            }
        }
        return lst;
    }


    /**
     * Method: HasBauvorhabenAuftraggeber
     * Counts the contact relations of the given cost center, or of all cost centers when none is given.
     * Only the count is loaded.
     */
    Integer getKostenstellenKontaktCount(Integer costCenter) throws IOException {
        String requestUrl = "";
        HttpURLConnection con = null;
        JSONObject jObj;
        Integer objCount;

        StringBuilder query = new StringBuilder();
        query.append("?");
        if (costCenter != null)
        {
            query.append("$inlinecount=allpages&$top=0");
            query.append("$filter=");
            query.append(HttpUtils.urlEncode(String.format("ID_Kostenstelle eq %d", costCenter)));
            requestUrl =   baseUrl + "/Kostenstellen_Kontakte_Relation" + query;
        }
        else
        {
            requestUrl =  baseUrl + "/Kostenstellen_Kontakte_Relation?$inlinecount=allpages&$top=0";
        }

        try {
            con = HttpUtils.openGet(requestUrl, deviceId);
            try {
                jObj = HttpUtils.readJsonObject(con);
                JSONObject jArray = jObj.getJSONObject(JSON_RESULT_KEY);
                objCount = jArray.getInt("__count");
                return objCount;
            } catch (JSONException ex) {
                if (ex.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception HasBauvorhabenAuftraggeber:" + ex.getMessage());
                    HttpUtils.disconnectQuietly(con);
                }
            }
        } catch (WCFioException ex) {
            if (ex.n != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getBauvorhabenAuftraggeber ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        return 0;
    }


    /**
     * Query Textbausteine
     */
    public ArrayList<TimeRange> getTextBausteine(Date after_Datum) throws IOException, JSONException
    {
        ArrayList<TimeRange> lst = new ArrayList<>();
        HttpURLConnection con = null;

        StringBuilder query = new StringBuilder();
        query.append("?");
        if (after_Datum != null) {
            query.append("$filter=");
            query.append(HttpUtils.urlEncode(("Datum_A ge " + HttpUtils.formatDate(after_Datum))));
        } else {
            query.append("$filter=");
            query.append(HttpUtils.urlEncode(("Aktiv eq true")));
        }

        StringBuilder b = new StringBuilder();

        if ((state.AppState.getInstance().getServerVersion().compareTo("1.8.104") >= 0)) {
            b.append(baseUrl + "/getTextbausteine" + "?");
            b.append(HttpUtils.languageQuery());
            if (after_Datum != null) {
                b.append("&datum=");
                b.append(HttpUtils.encodedDate(after_Datum));
            }
        } else {
            b.append(baseUrl + "/Textbausteine" + query);
        }

        b.append("&$format=json");

        try {
            con = HttpUtils.openGet(b.toString(), deviceId);
            JSONArray textbaustein = HttpUtils.readResultsArray(con);

            try {
                for (int i = 0; i <= textbaustein.length() - 1; i++) {
                    TimeRange e = new TimeRange();
                    JSONObject tbobj = textbaustein.getJSONObject(i);
                    e.setStartHour(tbobj.getInt("ID"));
                    e.setEndHour(tbobj.getInt("Bausteinnr"));
                    e.setEndMinute(tbobj.getInt("ID_Textbaustein_Untergruppe"));
                    e.setStartMinute(tbobj.getInt("ID_Textbaustein_Gruppe"));
                    e.setTitle(tbobj.getString("Bezeichnung"));
                    e.setNote(tbobj.getString("BauSteinText"));
                    e.setRecurring(tbobj.getBoolean("Aktiv"));
                    lst.add(e);
                    while (tbobj.keys().hasNext()) {
                        tbobj.remove(tbobj.keys().next());
                    }
                }
            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getTextBausteine:" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
        } catch (WCFioException ex) {
            if (ex.n != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getTextBausteine ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return lst;
    }
}
