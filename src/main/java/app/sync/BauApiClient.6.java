package app.sync;

import android.content.Context;
import android.util.Log;

import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import state.AppState;
import app.model2.CatalogEntry;
import app.model2.CodeEntry;
import app.model2.Counter;
import app.model2.IntPair;
import app.model2.RecordDetails;
import app.model2.Voucher;
import app.model2.WorkType;
import app.model.ValueList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Query and parsing methods of the client for the data service.
public class BauApiClient {
    private final String logPrefix;
    private String baseUrl;
    private Context context;
    private String deviceId;
    private String sessionToken;

    public ValueList<RecordDetails> getQualifikationen(java.util.Date lastUpdate, int sparte) {
        StringBuilder order = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ValueList<RecordDetails> qList = new ValueList<RecordDetails>(null);

        try {

            urlbuilder.append("?");

            if (lastUpdate != null) {
                order.append("$filter=");
                // 01. create an OData filter on the last change date
                order.append(HttpUtils.UrlEncode("Datum_Aenderung ge " + HttpUtils.formatDate(lastUpdate)));
            } else {
                // 02. if no filter use the aktiv filter
                order.append("$filter=");
                order.append(HttpUtils.UrlEncode("Aktiv eq true"));
            }

            if (sparte >= 0) {
                order.append(" and ");
                order.append(HttpUtils.UrlEncode("Bereich eq " + String.valueOf(sparte)));
            }

            String url = baseUrl + "/Qualifikation" + urlbuilder.toString() + order.toString();
            JSONArray queryResult;

            HttpURLConnection httpcon = HttpUtils.openGetWithHeaders(url, 15, deviceId, false);
            queryResult = HttpUtils.readResultsArray(httpcon);
            try {
                for (int i = 0; i <= queryResult.length() - 1; i++) {
                    JSONObject arrayObject = queryResult.getJSONObject(i);

                    // 04. add details to record
                    RecordDetails q = new RecordDetails();
                    q.idQualifikation = (arrayObject.getInt("ID_Qualifikation"));
                    q.erinnerung = (arrayObject.getBoolean("Erinnerung"));
                    q.dokumentErwartet = (arrayObject.getBoolean("DokumentErwartet"));
                    q.erinnerungTageVorAblauf = (arrayObject.getInt("ErinnerungTageVorAblauf"));
                    q.idQualifikationGruppe = (arrayObject.getInt("ID_QualifikationGruppe"));
                    q.nummer = (arrayObject.getInt("Nummer"));
                    q.gueltigkeitMonate = (arrayObject.getInt("Gueltigkeit_Monate"));
                    q.bezeichnung = (arrayObject.getString("Bezeichnung"));
                    if (!(arrayObject.isNull("Zusatzinfo")))
                        q.zusatzinfo = (arrayObject.getString("Zusatzinfo"));
                    q.typ = (arrayObject.getInt("Typ"));
                    q.sichtbarPolierApp = (arrayObject.getInt("SichtbarPolierApp"));
                    q.bereich = (arrayObject.getInt("Bereich"));
                    q.aktiv = (arrayObject.getBoolean("Aktiv"));

                    qList.add(q);
                }
                System.gc();
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d")
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                Log.e("bau-mobil", logPrefix + "JSON Exception getQualifikationenList :" + e.getMessage());
            }
        } catch (WCFioException ex) {
            // a 404 is not reported
            if (ex.statusCode != 404) {
                ex.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getQualifikationenList exception:" + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "Exception getQualifikationenList exception:" + ex.getMessage());
        }
        return qList;
    }





    public void createServerThumbnail(int id) {
        StringBuilder filter = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        urlbuilder.append("?");
        filter.append("ID=").append(String.valueOf(id));
        try {
            HttpUtils.openGetWithHeaders(baseUrl + "/CreateServerTumbnail" + urlbuilder.toString() + filter.toString(), 10, deviceId, true);
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "Exception CreateServerTumbNail exception:" + ex.getMessage());
        }
    }


    ValueList<IntPair> getBauvorhabenAuftraggeber(Integer id_project) throws IOException, JSONException {
        StringBuilder endupUrl = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ValueList<IntPair> moduleList = new ValueList<IntPair>(null);
        IntPair MO;

        urlbuilder.append("?");

        if (id_project != null) {
            endupUrl.append("$filter=");
            endupUrl.append(HttpUtils.UrlEncode(String.format("ID_Kostenstelle eq %d", id_project)));
            urlbuilder.append(endupUrl);

            endupUrl = new StringBuilder();
            endupUrl.append(baseUrl);
            endupUrl.append("/Kostenstellen_Kontakte_Relation");
            endupUrl.append(urlbuilder.toString());

        } else {
            endupUrl = new StringBuilder();
            endupUrl.append(baseUrl);
            endupUrl.append("/Kostenstellen_Kontakte_Relation");

        }
        JSONArray queryResult = null;


        try {
            HttpURLConnection httpcon = HttpUtils.openGet(endupUrl.toString(), deviceId);
            queryResult = HttpUtils.readResultsArray(httpcon);
            try {


                for (int i = 0; i <= queryResult.length() - 1; i++) {
                    JSONObject arrayObject = queryResult.getJSONObject(i);
                    // 04. add details to record
                    MO = new IntPair(arrayObject.getInt("ID_Kostenstelle"), arrayObject.getInt("ID_Kontakt"));
                    moduleList.add(MO);

                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {
                        arrayObject.remove((String) arrayObject.keys().next());
                    }
                }

            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", logPrefix + "JSON Exception getBauvorhabenAuftraggeber:" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(httpcon);
        } catch (WCFioException ex) {
            // a 404 is not reported
            if (ex.statusCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException getBauvorhabenAuftraggeber ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage()+ex.getMessage());
            }
        }
        return moduleList;
    }


    public ArrayList<CodeEntry> getSwGruende(Date filterLastUpdate) throws IOException, JSONException {
        // gets the SW reasons, filtered by date when given
        StringBuilder endupUrl = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ArrayList<CodeEntry> swlist = new ArrayList<CodeEntry>();

        CodeEntry swgr;


        if (AppState.getInstance().getRemoteVersion().compareTo("1.8.104") >= 0) {
            /*
             *  newer servers: function call with language and date parameters
             */
            endupUrl.append(baseUrl);
            endupUrl.append("/getSWGrunde");
            urlbuilder.append("?");

            urlbuilder.append("lng='").append(AppState.getInstance().getLanguage()).append("'");
            if (filterLastUpdate != null) {
                urlbuilder.append("&datum=").append(HttpUtils.formatDate(filterLastUpdate));
            }
            endupUrl.append(urlbuilder.toString());
        } else {
            /*
             *  older servers: OData filter on the entity set
             */
            urlbuilder.append("?");

            if (filterLastUpdate != null) {
                // 01. create an OData filter on the last change date
                urlbuilder.append("$filter=");
                urlbuilder.append(HttpUtils.UrlEncode("Datum_A ge " + HttpUtils.formatDate(filterLastUpdate)));
            } else {
                // 02. if no filter use the aktiv filter
                urlbuilder.append("$filter=");
                urlbuilder.append(HttpUtils.UrlEncode("Aktiv eq true"));
            }

            // 03. provide the url string
            endupUrl.append(baseUrl);
            endupUrl.append("/SWGrunde");
            endupUrl.append(urlbuilder.toString());
        }

        JSONArray queryResult;


        try {

            HttpURLConnection httpcon = HttpUtils.openGet(endupUrl.toString(), deviceId);
            queryResult = HttpUtils.readResultsArray(httpcon);

            try {
                for (int i = 0; i <= queryResult.length() - 1; i++) {
                    swgr = new CodeEntry();
                    JSONObject arrayObject = queryResult.getJSONObject(i);

                    // 04. add details to record
                    swgr.idSchluesselWert = (arrayObject.getInt("ID_Schluessel_Wert"));
                    swgr.schluesselText = (arrayObject.getString("Schluessel_Text").toString());
                    swgr.aktiv = (arrayObject.getBoolean("Aktiv"));

                    // 06. add record to list
                    swlist.add(swgr);

                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {
                        arrayObject.remove((String) arrayObject.keys().next());
                    }
                }

            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", logPrefix + "JSON Exception getSWGrunde:" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(httpcon);
        } catch (WCFioException ex) {
            // a 404 is not reported
            if (ex.statusCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException getSWGrunde ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage()+ex.getMessage());
            }
        }
        return swlist;
    }


    public UUID createBauTagebuch(int kostenstelleID, java.util.Date dayFrom, java.util.Date dayTo, int auftragggeberID, boolean allErfasser) throws IOException {
        StringBuilder queryParams = new StringBuilder();
        queryParams.append("?");
        queryParams.append("DeviceID=").append(HttpUtils.UrlEncode("'" + deviceId + "'"));
        queryParams.append("&KostenstelleID=").append(String.valueOf(kostenstelleID));
        queryParams.append("&Fromdate=").append(HttpUtils.UrlEncode("'" + de.bravonor.baumobil.AppUtils.formatIsoDateUtc(dayFrom) + "'"));
        queryParams.append("&Todate=").append(HttpUtils.UrlEncode("'" + de.bravonor.baumobil.AppUtils.formatIsoDateUtc(dayTo) + "'"));
        queryParams.append("&AuftraggeberID=").append(String.valueOf(auftragggeberID));
        queryParams.append("&AllErfasser=").append(String.valueOf(allErfasser));

        UUID uuid = null;

        try {
            HttpURLConnection httpcon = HttpUtils.openGet(baseUrl + "/CreateBauTageBuch" + queryParams.toString(), deviceId);
            JSONObject response;

            try {
                //Parse Response
                response = HttpUtils.readJsonObject(httpcon);
                if (response != null) {
                    uuid = UUID.fromString(response.getJSONObject("d").get("CreateBauTageBuch").toString());
                }
            } catch (JSONException ex) {
                Log.e("bau-mobil", logPrefix + "JSON Exception CreateSignedTagesBericht :" + ex.getMessage());
            }
            HttpUtils.disconnectQuietly(httpcon);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException CreateSignedTagesBericht Status exception:" + ex.getMessage());
            throw new IOException(ex.getMessage());
        }
        return uuid;
    }


    public ArrayList<Counter> getBauvorhabenBasVorgaben(java.util.Date filterLastUpdate) throws IOException, JSONException {
        // gets the BAS presets, filtered by date when given
        StringBuilder endupUrl = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ArrayList<Counter> projects = new ArrayList<Counter>();
        Counter project;
        urlbuilder.append("?");

        // 01. create an OData filter on the last change date
        if (filterLastUpdate != null) {
            urlbuilder.append("$filter=");
            urlbuilder.append(HttpUtils.UrlEncode("Datum_A ge " + HttpUtils.formatDate(filterLastUpdate)));
        } else {
            // 02. if no filter use the aktiv filter
            urlbuilder.append("$filter=");
            urlbuilder.append(HttpUtils.UrlEncode("Aktiv eq true"));
        }
        // 03. provide the url string
        endupUrl.append(baseUrl);
        endupUrl.append("/Bauvorhaben_BAS_Vorgaben");
        endupUrl.append(urlbuilder.toString());

        JSONArray queryResult;

        try {
            //Open connection make request
            HttpURLConnection httpcon = HttpUtils.openGet(endupUrl.toString(), deviceId);
            //Parse Response
            queryResult = HttpUtils.readResultsArray(httpcon);

            try {
                for (int i = 0; i <= queryResult.length() - 1; i++) {
                    project = new Counter();
                    JSONObject arrayObject = queryResult.getJSONObject(i);

                    // 04. add details to record
                    project.idKostenstelleBauvorhaben = (arrayObject.getInt("ID_Kostenstelle_Bauvorhaben"));
                    project.idLeistungsart = (arrayObject.getInt("ID_Leistungsart"));
                    project.aktiv = (arrayObject.getBoolean("Aktiv"));
                    // 05. add record to list
                    projects.add(project);
                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {

                        arrayObject.remove(((String) arrayObject.keys().next()).toString());
                    }

                }
                HttpUtils.disconnectQuietly(httpcon);
            } catch (JSONException e) {

                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", logPrefix + "JSON Exception getBauvorhabenBASVorgabenList:" + e.getMessage());
            }

        } catch (WCFioException ex) {
            // a 404 is not reported
            if (ex.statusCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException getBauvorhabenBASVorgabenList ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return projects;
    }


    /* download Server version */
    public String getServerVersion(Boolean checkbuild) throws IOException {
        StringBuilder endupUrl = new StringBuilder();
        String d2sversion = "0";
        String result = null;
        HttpURLConnection httpcon = null;
        try {
            /* get url for information request */
            endupUrl.append(baseUrl);
            endupUrl.append("/Version");
            endupUrl.append("?");

            if (this.deviceId.equals("check")) {
                httpcon = HttpUtils.openGetWithHeaders(endupUrl.toString(), 10, this.deviceId, true);
            } else {
                httpcon = HttpUtils.openGet(endupUrl.toString(), this.deviceId);
            }

            org.json.JSONObject json_data;
            try {
                result = HttpUtils.readResponseBody(httpcon);
                json_data = new org.json.JSONObject(result).getJSONObject("d");
                d2sversion = json_data.getString("Version");
                while (json_data.keys().hasNext()) {
                    json_data.remove((String) json_data.keys().next());
                }

            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    String M = " getServerversion url:" + endupUrl.toString();
                    Log.d("bau-mobil", this.logPrefix + M);
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", this.logPrefix + "JSON Exception getServerversion :" + e.getMessage());
            }
        } catch (WCFioException ex) {
            // a 404 is not reported
            if (ex.statusCode != 404) {
                Log.e("bau-mobil", this.logPrefix + "IOException getServerversion exception:" + ex.getMessage());
                throw new IOException(ex.getMessage());
            }
        } finally {
            HttpUtils.disconnectQuietly(httpcon);
        }

        // the version may carry a build part after '/'
        if ((checkbuild != null) && (d2sversion != null && d2sversion.contains("/"))) {
            String[] result2 = d2sversion.split("/");

            if (checkbuild && (result2.length > 1)) return result2[1];
            return result2[0];
        }

        return d2sversion;
    }


    public ArrayList<CatalogEntry> getBauvorhabenLv(java.util.Date filterLastUpdate, int kostenstelleID) throws IOException, JSONException {
        // gets the LVs of a project, filtered by date when given
        StringBuilder endupUrl = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ArrayList<CatalogEntry> projects = new ArrayList<CatalogEntry>();
        CatalogEntry project;
        JSONArray queryResult;

        // skip for server versions older than 1.4.2
        if (AppState.getInstance().getRemoteVersion().compareTo("1.4.2") < 0) {
            return projects;
        }


        urlbuilder.append("?");

        if (filterLastUpdate != null) {
            // 01. create an OData filter on the last change date and the project
            urlbuilder.append("$filter=");
            urlbuilder.append(HttpUtils.UrlEncode("Datum_A ge " + HttpUtils.formatDate(filterLastUpdate)
                    + " and ID_Kostenstelle_Bauvorhaben eq "
                    + String.valueOf(kostenstelleID)));
        } else {
            // 01 if no date filter only filter by project
            urlbuilder.append("$filter=");
            urlbuilder.append(HttpUtils.UrlEncode("ID_Kostenstelle_Bauvorhaben eq "
                    + String.valueOf(kostenstelleID)));
        }
        // 02. provide the url string
        endupUrl.append(baseUrl);
        endupUrl.append("/Bauvorhaben_LV");
        endupUrl.append(urlbuilder.toString());

        try {

            HttpURLConnection httpcon = HttpUtils.openGet(endupUrl.toString(), deviceId);
            queryResult = HttpUtils.readResultsArray(httpcon);

            try {
                for (int i = 0; i <= queryResult.length() - 1; i++) {
                    project = new CatalogEntry();
                    JSONObject arrayObject = queryResult.getJSONObject(i);

                    // 04. add details to record
                    project.idLv = (arrayObject.getInt("ID_LV"));
                    project.beschreibung = (arrayObject.getString("Beschreibung"));
                    project.aktiv = (arrayObject.getBoolean("Aktiv"));
                    project.idKostenstelleBauvorhaben = (arrayObject.getInt("ID_Kostenstelle_Bauvorhaben"));
                    project.freigabeAb = parseMsDate(arrayObject.getString("FreigabeAb"));
                    // 05. add record to list
                    projects.add(project);

                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {
                        arrayObject.remove((String) arrayObject.keys().next());

                    }
                }

                System.gc();

            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", logPrefix + "JSON Exception getBauvorhabenLV:" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(httpcon);
        } catch (WCFioException ex) {
            // a 404 is not reported
            if (ex.statusCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException getBauvorhabenLV ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return projects;
    }

    public Integer deleteFahrzeugGeraetQualifikation(Integer merkmalID, boolean onlyDokument) throws Exception {
        StringBuilder queryParams = new StringBuilder();
        queryParams.append("?");
        queryParams.append("DeviceID=").append(HttpUtils.UrlEncode("'" + deviceId + "'"));
        queryParams.append("&ID_Merkmal=").append(String.valueOf(merkmalID));
        queryParams.append("&OnlyDokument=").append(String.valueOf(onlyDokument));


        Integer result = 0;

        try {
            HttpURLConnection httpcon = HttpUtils.openGet(baseUrl + "/DeleteFahrzeugGeraetQualifikation" + queryParams.toString(), deviceId);
            JSONObject response;

            try {
                //Parse Response
                response = HttpUtils.readJsonObject(httpcon);
                if (response != null) {
                    result = response.getJSONObject("d").getInt("DeleteFahrzeugGeraetQualifikation");
                }
            } catch (JSONException ex) {
                Log.e("bau-mobil", logPrefix + "JSON Exception DeleteFahrzeugGeraetQualifikation :" + ex.getMessage());
            }
            HttpUtils.disconnectQuietly(httpcon);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException DeleteFahrzeugGeraetQualifikation Status exception:" + ex.getMessage());
            throw new Exception(ex.getMessage());
        }
        return result;
    }


    ArrayList<Voucher> getLeistungsVerzeichnis(java.util.Date filterLastUpdate, int bauvorhaben, int ID_Bauvorhaben_LV) throws IOException, JSONException {
        // gets the LV positions of a project and LV
        StringBuilder endupUrl = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ArrayList<Voucher> leistungsverzeichnisArray = new ArrayList<Voucher>();

        urlbuilder.append("?");
        urlbuilder.append("timestamp=").append(HttpUtils.UrlEncode("'" + de.bravonor.baumobil.AppUtils.formatIsoTimestamp(filterLastUpdate) + "'"));
        urlbuilder.append("&bauvorhaben=" + bauvorhaben + "&ID_LV=" + ID_Bauvorhaben_LV);
        // 01.04 add device id
        urlbuilder.append("&ID=").append(HttpUtils.UrlEncode("'" + deviceId + "'"));
        endupUrl.append(baseUrl);
        endupUrl.append("/getLeistungsVerzeichnis_ID_LV");
        endupUrl.append(urlbuilder.toString());

        JSONArray queryResult;
        System.gc();

        try {
            HttpURLConnection httpcon = HttpUtils.openGet(endupUrl.toString(), deviceId);
            queryResult = HttpUtils.readResultsArray(httpcon);

            try {
                for (int i = 0; i <= queryResult.length() - 1; i++) {
                    Voucher leistungsverzeichnis = new Voucher();
                    JSONObject arrayObject = queryResult.getJSONObject(i);

                    // 04. add details to record
                    leistungsverzeichnis.id = (arrayObject.getInt("ID"));
                    leistungsverzeichnis.bezeichnung = (arrayObject.getString("Bezeichnung"));
                    leistungsverzeichnis.positionsnummer = (arrayObject.getString("Positionsnummer"));
                    leistungsverzeichnis.posNrGesamt = (arrayObject.getString("PosNr_Gesamt"));
                    leistungsverzeichnis.idKostenstelleBauvorhaben = (arrayObject.getInt("ID_Kostenstelle_Bauvorhaben"));
                    leistungsverzeichnis.idParent = (arrayObject.getInt("IDParent"));
                    leistungsverzeichnis.text = (arrayObject.getString("Text"));
                    leistungsverzeichnis.einzelpreis = (arrayObject.getDouble("Einzelpreis"));
                    leistungsverzeichnis.idSchluesselArt = (arrayObject.getString("ID_Schluessel_Art"));
                    leistungsverzeichnis.idSchluesselLvEinheit = (arrayObject.getInt("ID_Schluessel_LV_Einheit"));
                    leistungsverzeichnis.idSchluesselVaEinheit = (arrayObject.getInt("ID_Schluessel_VA_Einheit"));
                    leistungsverzeichnis.lvMenge = (arrayObject.getDouble("LV_Menge"));
                    leistungsverzeichnis.vaMenge = (arrayObject.getDouble("VA_Menge"));
                    if (arrayObject.has("ID_LV")) {
                        leistungsverzeichnis.idLv = (arrayObject.getInt("ID_LV"));
                    }

                    // 06. add record to list
                    leistungsverzeichnisArray.add(leistungsverzeichnis);

                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {
                        arrayObject.remove((String) arrayObject.keys().next());
                    }
                }
                System.gc();
            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", logPrefix + "JSON Exception getLeistungVerzeichnis:" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(httpcon);
        } catch (WCFioException ex) {
            // a 404 is not reported
            if (ex.statusCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException LeistungVerzeichnis ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return leistungsverzeichnisArray;
    }


    ArrayList<WorkType> getStundenarten(java.util.Date filterLastUpdate) throws IOException, JSONException {
        // gets all Stundenarten based on where condition in query
        StringBuilder endupUrl = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ArrayList<WorkType> stundenartenArray = new ArrayList<WorkType>();
        WorkType stundenart;



        if (AppState.getInstance().getRemoteVersion().compareTo("1.8.104") >= 0) {
            /*
             *  newer servers: function call with language and date parameters
             */
            endupUrl.append(baseUrl);
            endupUrl.append("/getStundenArten");
            urlbuilder.append("?");
            // add lng option
            urlbuilder.append(HttpUtils.languageQuery());
            // add filter option
            if (filterLastUpdate != null) {
                urlbuilder.append("&datum=").append(HttpUtils.formatShortDate(filterLastUpdate));
            }
            endupUrl.append(urlbuilder.toString());

        } else {
            /*
             *  older servers: OData filter on the entity set
             */
            urlbuilder.append("?");

            // 01. create an OData filter on the last change date
            if (filterLastUpdate != null) {
                urlbuilder.append("$filter=");
                urlbuilder.append(HttpUtils.UrlEncode("ADatum_S ge " + HttpUtils.formatDate(filterLastUpdate)));
            } else {
                // 01 if no filter use the aktiv filter
                urlbuilder.append("$filter=");
                urlbuilder.append(HttpUtils.UrlEncode("Aktiv eq true"));
            }
            // 02. provide the url string
            endupUrl.append(baseUrl);
            endupUrl.append("/Stundenarten");
            endupUrl.append(urlbuilder.toString());
        }

        JSONArray queryResult;
        try {
            HttpURLConnection httpcon = HttpUtils.openGet(endupUrl.toString(), deviceId);
            queryResult = HttpUtils.readResultsArray(httpcon);

            try {
                for (int i = 0; i <= queryResult.length() - 1; i++) {

                    stundenart = new WorkType();
                    JSONObject arrayObject = queryResult.getJSONObject(i);
                    stundenart.idStundenart = (arrayObject.getString("ID_Stundenart"));
                    stundenart.bezeichnung = (arrayObject.getString("Bezeichnung"));
                    stundenart.beschreibung = (arrayObject.getString("Beschreibung"));
                    stundenart.auswahl = (arrayObject.getString("Auswahl"));
                    stundenart.kostenstelle = (arrayObject.getInt("Kostenstelle"));
                    stundenart.aktiv = arrayObject.getBoolean("Aktiv");

                    // 06. add record to stundenart list
                    stundenartenArray.add(stundenart);

                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {
                        arrayObject.remove((String) arrayObject.keys().next());
                    }

                }

            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", logPrefix + "JSON Exception getStundenarten:" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(httpcon);
        } catch (WCFioException ex) {
            // a 404 is not reported
            if (ex.statusCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException getStundenarten ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage()+ex.getMessage());
            }
        }
        return stundenartenArray;
    }


}
