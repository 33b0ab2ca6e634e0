package app.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.model2.FeatureQuery;
import app.model2.DateEntry;
import app.model2.CostCenter;
import app.model2.Assignment;
import app.model2.DeviceTimesheet;
import app.model2.TimeEntry;
import app.model2.ContainerSummary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BauApiClient {
    private static final String LOG_TAG = "bau-mobil";

    private final String logPrefix;
    private String baseUrl;
    private Context context;
    private String deviceId;
    private String authToken;

    public ArrayList<DateEntry> getEmployeeAbsenceList(Date fromDate, Date toDate, int personalNr) throws IOException {
        // build Querystring parms for the absence list from server
        StringBuilder urlParams = new StringBuilder().append("?")
                .append("Fromdate=datetime" + HttpUtils.urlEncode("'" + de.bravonor.baumobil.AppUtils.formatDateTime(fromDate) + "'")).append("&")
                .append("ToDate=datetime" + HttpUtils.urlEncode("'" + de.bravonor.baumobil.AppUtils.formatDateTime(toDate) + "'")).append("&")
                .append("MaxRecs=5000");
        ArrayList<DateEntry> resultlist = new ArrayList<>();
        try {
            HttpURLConnection conn = HttpUtils.openGet(baseUrl + "/GetAbwesenheitenAktiveMitarbeiter" + urlParams.toString(), deviceId);
            try {
                JSONArray response = HttpUtils.readResultsArray(conn);
                for (int i = 0; i <= (response.length() - 1); i++) {
                    if (!response.isNull(i)) {
                        JSONObject jObjRow = response.getJSONObject(i);
                        DateEntry absence = new DateEntry();
                        absence.employee = state.AppState.getData().getEmployee(jObjRow.getInt("PersNr"));
                        absence.hourTypeId = jObjRow.getString("ID_Stundenart");
                        absence.absentFrom = parseMsDate(jObjRow.getString("AbwesendVon"));
                        absence.absentTo = parseMsDate(jObjRow.getString("AbwesendBis"));
                        app.model2.Employee emp = absence.employee;
                        // only commercial employees, optionally limited to one personal number
                        if (emp.commercial && (personalNr == 0 || emp.personalNr == personalNr)) {
                            resultlist.add(absence);
                        }
                    }
                }
            } catch (JSONException jExError) {
                Log.e(LOG_TAG, logPrefix + "JSON Exception getMitarbeiterAbwesenheitList :" + jExError.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
            return resultlist;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, logPrefix + "IOException getMitarbeiterAbwesenheitList Status exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
    }

    public int checkForUpdate(ContainerSummary summary) throws IOException {
        String VersionName = "";
        String ReleaseName = "";
        String DeviceCode = summary.deviceKey;
        String deviceID = summary.deviceId;
        int iResult = 0;
        HttpURLConnection conn = null;

        StringBuilder urlParams = new StringBuilder();
        // build Querystring parms for the download_url
        urlParams.append("?")
                .append("ID=").append(HttpUtils.urlEncode( "'" +this.deviceId + "'" )).append("&")
                .append("Softwareversion=" );

        //get app verison name
        PackageInfo pInfo;
        try {
            ReleaseName = this.getServerVersion(null);
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            VersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, logPrefix + "getPackageManager" + e.getMessage());
            VersionName = "0";
        }

        urlParams.append(HttpUtils.urlEncode("'" + VersionName + "'"));
        urlParams.append("&");
        urlParams.append("ServerVersion=").append(HttpUtils.urlEncode( "'" + ReleaseName + "'"));
        urlParams.append("&");
        urlParams.append("DeviceKey=").append(HttpUtils.urlEncode( "'" + DeviceCode.trim() + "'"));
        urlParams.append("&");
        urlParams.append("PhoneInfo=");
        urlParams.append(HttpUtils.urlEncode( "'" +de.bravonor.baumobil.AppUtils.buildUserAgent(this.context) + "'"));
        try {
            String strUrl = "https://updates.example/Releases/UpdateService.svc/checkUpdate" + urlParams.toString(); //Check Update
            conn = HttpUtils.openGetWithTimeout(strUrl, deviceID,3);

            JSONObject responseJson = HttpUtils.readJsonObject(conn);
            try {
                iResult = responseJson.getJSONObject("d").getInt("checkUpdate");
                Log.i(LOG_TAG, logPrefix + "Checkupdate get VersionID:" + String.valueOf(iResult));
            }catch (JSONException jExError)
            {
                jExError.getMessage();
                Log.e(LOG_TAG,logPrefix +"JSON Exception checkforUpdate :" + jExError.getMessage());
            }
        } catch (WCFioException wcfEx) {
            if (wcfEx.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                wcfEx.printStackTrace();
                Log.e(LOG_TAG,logPrefix +"IOException checkforUpdate exception:" + wcfEx.getMessage());
            }
        } catch (Exception ex)
        {
            Log.e(LOG_TAG,logPrefix +"Exception checkforUpdate exception:" + ex.getMessage());
        } finally {
            HttpUtils.disconnectQuietly(conn);
        }
        if (de.bravonor.baumobil.AppUtils.getInstallerPackage(context)== null)
        {
            return iResult;
        } else {
            return -1;
        }
    }

    public ArrayList<app.model2.Employee> getEmployees(Date dExcludeDate) throws IOException, JSONException {

        ArrayList<app.model2.Employee> resultlist = new ArrayList<app.model2.Employee>();
        StringBuilder urlParams = new StringBuilder();
        HttpURLConnection conn = null;

        // build Querystring parms for the employee list from server
        urlParams.append("?");

        if (dExcludeDate != null) {
            urlParams.append("$filter=");
            urlParams.append(HttpUtils.urlEncode("ADatum_M ge "
                    + HttpUtils.formatDate(dExcludeDate)));
        } else {
            urlParams.append("$filter=");
            urlParams.append(HttpUtils.urlEncode( "Aktiv ge 1"));
        }
        try {
            conn = HttpUtils.openGet(baseUrl + "/Mitarbeiter" + urlParams.toString(), deviceId);
            JSONArray response = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= (response.length() - 1); i++) {
                    app.model2.Employee emp = new app.model2.Employee();
                    JSONObject jObjRow = response.getJSONObject(i);
                    emp.lastName = jObjRow.getString("Name");
                    emp.personalNr = jObjRow.getInt("ID_PersonalNr");
                    emp.firstName = jObjRow.getString("Vorname");
                    emp.mobilePhone = jObjRow.getString("TelefonMobil");
                    emp.privatePhone = jObjRow.getString("TelefonPrivat");
                    emp.siteManager = jObjRow.getBoolean("Bauleiter");
                    emp.active = jObjRow.getInt("Aktiv") == 1;
                    emp.groupLeader = jObjRow.getBoolean("GruppenLeiter");
                    emp.commercial = jObjRow.getBoolean("Gewerblich");
                    if (jObjRow.has("ALT_IDErfasser")) {
                        emp.altRecorderId = jObjRow.getInt("ALT_IDErfasser");
                    }
                    emp.groupId = jObjRow.getInt("MitarbeiterGruppeID");
                    if (jObjRow.has("ID_PersonalNr_ext")) {
                        if (!jObjRow.isNull("ID_PersonalNr_ext")) {
                            emp.externalPersonalNr = jObjRow.getString("ID_PersonalNr_ext");
                        }
                    }
                    if (jObjRow.has("Scancode")) {
                        emp.scanCode = jObjRow.getString("Scancode");
                    }
                    if (jObjRow.has("MehrArbeitErlaubt")) {
                        emp.overtimeAllowed = jObjRow.getBoolean("MehrArbeitErlaubt");
                    }
                    resultlist.add(emp);
                    // key leeren um Speicher zu reduzieren
                    while (jObjRow.keys().hasNext()) {
                        jObjRow.remove((String) jObjRow.keys().next());
                    }
                }
                System.gc();
            } catch (JSONException jExError) {
                if  (jExError.getMessage().equals( "No value for d")){
                    throw new WCFioException(context.getString( R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getMitarbeiterList:" + jExError.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(conn);
        } catch (WCFioException wcfEx) {
            if (wcfEx.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getMitarbeiterList ex:" + wcfEx.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) +  wcfEx.getMessage());
            }
        }
        return resultlist;
    }

    ArrayList<app.model.TimeOfDay> getBreaks() throws IOException, JSONException {

         ArrayList<app.model.TimeOfDay> resultlist = new ArrayList<>();
        HttpURLConnection conn = null;

        try {
            conn = HttpUtils.openGet(baseUrl + "/Pausen", deviceId);
            JSONArray response = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= (response.length() - 1); i++) {
                    JSONObject jObjRow = response.getJSONObject(i);
                    app.model.TimeOfDay entry = new app.model.TimeOfDay(jObjRow.getInt("Stunden"), jObjRow.getInt("Minuten"));
                    resultlist.add(entry);
                    // key leeren um Speicher zu reduzieren
                    while (jObjRow.keys().hasNext()) {
                        jObjRow.remove((String) jObjRow.keys().next());
                    }
                }
            } catch (JSONException jExError) {
                if  (jExError.getMessage().equals( "No value for d")){
                    throw new WCFioException(context.getString( R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getPausenList:" + jExError.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(conn);
        } catch (WCFioException wcfEx) {
            if (wcfEx.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getPausenList ex:" + wcfEx.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) +  wcfEx.getMessage());
            }
        }
        return resultlist;
    }

    void loadPlanningDrivers() throws IOException {

        StringBuilder urlParams = new StringBuilder();
        HttpURLConnection conn = null;

        // build Querystring parms for download_url
        urlParams.append("?");
        if (state.AppState.current.getWorkDate() != null) {
            urlParams.append("$filter=");
            urlParams.append(HttpUtils.urlEncode("Datum eq "
                    + HttpUtils.formatDateAtMidnight(state.AppState.current.getWorkDate())
                    + " and ID_PersonalNr_Erfasser eq "
                    + String.valueOf(state.AppState.current.getRecorderId())));
            state.AppState.current.getDriverPlanning().clear();
            try {
                conn = HttpUtils.openGet(baseUrl + "/Planung_Fahrer" + urlParams.toString(), deviceId);
                try {
                    JSONArray response = HttpUtils.readResultsArray(conn);
                    for (int i = 0; i <= (response.length() - 1); i++) {
                        JSONObject jObjRow = response.getJSONObject(i);
                        int iKSTIDBV = jObjRow.getInt("ID_Kostenstelle_Bauvorhaben");
                        int iKTSIDFZ = jObjRow.getInt("ID_Kostenstelle_Fahrzeug");
                        int iKSTIDFA = jObjRow.getInt("ID_PersonalNr_Fahrer");
                        CostCenter ksBV = state.AppState.getData().findCostCenter(iKSTIDBV);
                        if (ksBV == null || ksBV.getId() <= 0) {
                            ksBV = state.AppState.getData().findCostCenterFallback(iKSTIDBV);
                            if (ksBV == null || ksBV.getId() <= 0) {
                                ksBV = state.AppState.getData().findCostCenterSecondFallback(iKSTIDBV);
                            }
                        }
                        if (ksBV != null && ksBV.getId() > 0) {
                            Assignment pal = new Assignment(iKTSIDFZ, ksBV, iKSTIDFA, 0);
                            state.AppState.current.getDriverPlanning().add(pal);
                            pal.travelTime = jObjRow.getDouble("Fahrtzeit");
                        } else {
                            Log.i(LOG_TAG, logPrefix + " unbekannte Kostenstelle :" + String.valueOf(iKSTIDBV));
                        }
                    }
                } catch (JSONException jExError) {
                    if  (jExError.getMessage() == "No value for d"){
                        throw new WCFioException(context.getString( R.string.error_Dataserver));
                    } else {
                        Log.e(LOG_TAG, logPrefix + "JSON Exception getPlanungFahrer :" + jExError.getMessage());
                    }
                }
                HttpUtils.disconnectQuietly(conn);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, logPrefix +"IOException getPlanungFahrer exception:" + e.getMessage());
                throw new IOException(e.getMessage());
            }
        }
    }


    void loadPlanningDevices() throws IOException {


        StringBuilder urlParams = new StringBuilder();
        HttpURLConnection conn = null;

        // build Querystring parms for download_url
        urlParams.append("?");
        if (state.AppState.current.getWorkDate() != null) {
            urlParams.append("$filter=");
            urlParams.append(HttpUtils.urlEncode("Datum eq "
                    + HttpUtils.formatDateAtMidnight(state.AppState.current.getWorkDate())
                    + "and ID_PersonalNr_Erfasser eq "
                    + String.valueOf(state.AppState.current.getRecorderId())))
                    .append("&")
                    .append("$orderby=ID_Kostenstelle_Geraet,Beginn");
            state.AppState.current.getDevicePlanning().clear();
            try {
                conn = HttpUtils.openGet(baseUrl + "/Planung_Geraet" + urlParams.toString(), deviceId);
                try {
                    JSONArray response = HttpUtils.readResultsArray(conn);
                    for (int i = 0; i <= (response.length() - 1); i++) {
                        JSONObject jObjRow = response.getJSONObject(i);
                        int iKSTIDBV = jObjRow.getInt("ID_Kostenstelle_Bauvorhaben");
                        CostCenter ksBV = state.AppState.getData().findCostCenter(iKSTIDBV);
                        if (ksBV == null || ksBV.getId() <= 0) {
                            ksBV = state.AppState.getData().findCostCenterFallback(iKSTIDBV);
                            if (ksBV == null || ksBV.getId() <= 0) {
                                ksBV = state.AppState.getData().findCostCenterSecondFallback(iKSTIDBV);
                            }
                        }
                        if (ksBV != null && ksBV.getId() > 0) {
                            app.model.ActivityHelper aufg = new app.model.ActivityHelper(state.AppState.getSession().getCurrentEmployee(), ksBV, jObjRow.getString("ID_Schluessel_Stundenart"), -1);
                            int iKSTIDGE = jObjRow.getInt("ID_Kostenstelle_Geraet");
                            app.model2.DeviceTimesheet gera;
                            if (!state.AppState.current.getDevicePlanning().containsId(iKSTIDGE)) {
                                gera = new DeviceTimesheet(iKSTIDGE, 0);
                                state.AppState.current.getDevicePlanning().add(gera);
                            } else {
                                gera = (DeviceTimesheet) state.AppState.current.getDevicePlanning().getById(iKSTIDGE);
                            }
                            Calendar.getInstance();
                            app.model.TimeOfDay von =parseTimeOfDay(jObjRow.getString("Beginn"));
                            app.model.TimeOfDay bis=parseTimeOfDay(jObjRow.getString("Ende"));
                            app.model.TimeOfDay setballowance = new app.model.TimeOfDay(jObjRow.getDouble( "Stillstand"));
                            TimeEntry bu = new TimeEntry(gera.entries.size(), von, bis, setballowance,
                                    aufg, iKSTIDGE, 0, -1);
                            gera.entries.add(bu);
                        } else {
                            Log.i(LOG_TAG, logPrefix + " unbekannte Kostenstelle :" + String.valueOf(iKSTIDBV));
                        }

                        // key leeren um Speicher zu reduzieren
                        while (jObjRow.keys().hasNext()) {
                            jObjRow.remove(((String) jObjRow.keys().next()).toString());
                        }
                    }
                } catch (JSONException jExError) {
                    if  (jExError.getMessage() == "No value for d"){
                        throw new WCFioException(context.getString( R.string.error_Dataserver));
                    } else {
                        Log.e(LOG_TAG, logPrefix + "JSON Exception getPlanungGeraete :" + jExError.getMessage());
                    }
                }
                HttpUtils.disconnectQuietly(conn);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, logPrefix +"IOException getPlanungGeraete exception:" + e.getMessage());
                throw new IOException(e.getMessage());
            }
        }
    }

    public ArrayList<FeatureQuery> getPlanningDeviceList(FeatureQuery query) throws IOException {
        StringBuilder urlParams = new StringBuilder();
        HttpURLConnection conn = null;
        urlParams.append("?");
        urlParams.append("$filter=");

        FeatureQuery pal1 =null;
        ArrayList<FeatureQuery> faliste = new ArrayList<FeatureQuery>();

        try {
            String strUrl;
            if (query.vehicle) {
                //Fahrzeug
                urlParams.append(
                        HttpUtils.urlEncode("Datum ge "
                                + HttpUtils.formatDateAtMidnight(query.fromDate))
                                + " and " + HttpUtils.urlEncode("Datum le "
                                + HttpUtils.formatDateAtMidnight( query.toDate))
                                + " and ID_Kostenstelle_Fahrzeug eq "
                                + String.valueOf(query.resourceId)).append("&")
                        .append("$orderby=Datum,ID_Kostenstelle_Bauvorhaben");
                strUrl = baseUrl + "/Planung_Fahrer" + urlParams.toString();
            } else {
                //Geraet
                urlParams.append(HttpUtils.urlEncode("Datum ge "
                        + HttpUtils.formatDateAtMidnight(query.fromDate)) + " and "
                        + HttpUtils.urlEncode("Datum le "
                        + HttpUtils.formatDateAtMidnight(query.toDate))
                        + " and ID_Kostenstelle_Geraet eq "
                        + String.valueOf(query.resourceId)).append("&")
                        .append("$orderby=Datum,ID_Kostenstelle_Bauvorhaben");
                strUrl = baseUrl + "/Planung_Geraet" +  urlParams.toString();
            }
            conn = HttpUtils.openGet(strUrl, deviceId);
            try {
                JSONArray response = HttpUtils.readResultsArray(conn);
                for (int i = 0; i <= (response.length() - 1); i++) {
                    FeatureQuery pal2 = new FeatureQuery();
                    JSONObject jObjRow = response.getJSONObject(i);
                    pal2.siteCostCenterId = jObjRow.getInt("ID_Kostenstelle_Bauvorhaben");
                    pal2.fromDate = parseMsDate(jObjRow.getString("Datum"));
                    pal2.recorderId = jObjRow.getInt("ID_PersonalNr_Erfasser");
                    // key leeren um Speicher zu reduzieren
                    while (jObjRow.keys().hasNext()) {
                        jObjRow.remove(((String) jObjRow.keys().next()).toString());
                    }
                    // consecutive rows of the same site and recorder are merged into one date range
                    if (pal1 == null) {
                        pal1 = new FeatureQuery(pal2);
                    } else {
                        if (pal2.siteCostCenterId == pal1.siteCostCenterId && pal2.recorderId == pal1.recorderId) {
                            pal1.toDate = pal2.fromDate;
                        } else {
                            faliste.add(pal1);
                            pal1 = new FeatureQuery(pal2);
                        }
                    }
                }
            } catch (JSONException jExError) {
                if  (jExError.getMessage() == "No value for d"){
                    throw new WCFioException(context.getString( R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getPlanungGeraeteList :" + jExError.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(conn);
            if (pal1 != null) {
                faliste.add(pal1);
            }
            return faliste;
        } catch (IOException ex) {
            Log.e(LOG_TAG,logPrefix +"IOException getPlanungGeraeteList exception:" + ex.getMessage());
            throw new IOException(ex.getMessage());
        }
    }

    public ArrayList<app.model2.Article> getArticles(Date dExcludeDate) throws IOException, JSONException {

        ArrayList<app.model2.Article> resultlist = new ArrayList<app.model2.Article>();
        StringBuilder urlParams = new StringBuilder();

        // build Querystring parms for the article list from server
        urlParams.append("?");



        if (dExcludeDate != null) {
            urlParams.append("$filter=");
            urlParams.append(HttpUtils.urlEncode("Datum_A ge "
                    + HttpUtils.formatDate(dExcludeDate)));
        } else {
            urlParams.append("$filter=");
            urlParams.append(HttpUtils.urlEncode("Aktiv eq true"));
        }


        HttpURLConnection conn = null;
        try {
            conn = HttpUtils.openGet(baseUrl + "/Artikel" + urlParams.toString(), deviceId);
            JSONArray response = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= (response.length() - 1); i++) {
                    app.model2.Article art = new app.model2.Article();
                    JSONObject jObjRow = response.getJSONObject(i);
                    art.id = jObjRow.getInt("ID_Artikel");
                    art.designation = jObjRow.getString("Bezeichnung");
                    art.groupId = jObjRow.getInt("ID_Artikel_Gruppe");
                    art.subgroupId = jObjRow.getInt("ID_Artikel_Untergruppe");
                    art.articleNumber = jObjRow.getInt("Artikelnummer");
                    art.costType = jObjRow.getString("Kostenart");
                    art.listPrice = jObjRow.getDouble("Listenpreis");
                    art.unitId = jObjRow.getInt("ID_Schluessel_Mengeneinheit");
                    art.active = jObjRow.getBoolean("Aktiv");
                    if (jObjRow.has("VerfuegbarFuer")) {
                        art.availableFor = jObjRow.getInt("VerfuegbarFuer");
                        if (!jObjRow.isNull("Status")) {
                            art.status = jObjRow.getString("Status");
                        }
                        if (!jObjRow.isNull("Verfuegbar_Ab")) {
                            art.availableFrom = parseMsDate(jObjRow.getString("Verfuegbar_Ab"));
                        }
                        // Beschreibung
                        if (!jObjRow.isNull("Beschreibung")) {
                            art.description = jObjRow.getString("Beschreibung");
                        }
                        // Externer Schlüssel
                        if (!jObjRow.isNull("Externer_Schluessel")) {
                            art.externalKey = jObjRow.getString("Externer_Schluessel");
                        }
                    }
                    if (jObjRow.has("ScanCode")) {
                        if (!jObjRow.isNull("ScanCode")) {
                            art.scanCode = jObjRow.getString("ScanCode");
                        }
                    }
                    if (jObjRow.has("HasDokument")) {
                        try {
                            art.hasDocument = jObjRow.getInt("HasDokument") > 0;
                        }
                        catch (Exception ex)
                        {

                        }
                    }

                    if (jObjRow.has("Mini_thumbnail")) {
                        art.miniThumbnail = Base64.decode(jObjRow.getString("Mini_thumbnail"), Base64.DEFAULT);
                    }

                    resultlist.add(art);
                    // key leeren um Speicher zu reduzieren
                    while (jObjRow.keys().hasNext()) {
                        jObjRow.remove((String) jObjRow.keys().next());
                    }
                }
            } catch (JSONException jExError) {
                if  (jExError.getMessage().equals( "No value for d")){
                    throw new WCFioException(context.getString( R.string.error_Dataserver));
                } else {
                    Log.e(LOG_TAG, logPrefix + "JSON Exception getArtikeln:" + jExError.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(conn);
            return resultlist;
        } catch (WCFioException wcfex) {
            if (wcfex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException Artikel ex:" + wcfex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) +  wcfex.getMessage());
            }
        }
        return resultlist;
    }
}
