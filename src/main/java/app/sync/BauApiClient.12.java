package app.sync;

import android.content.Context;
import android.util.Log;

import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import state.AppState;
import model.CostCenter;
import app.model2.DetailedContent;
import app.model2.GeContent;
import app.model2.ServiceItem;
import app.model2.StationInfo;
import app.model2.TimeEntry2;
import app.model2.WorkSession;
import app.model.LabelEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Builds HTTP requests to the bau-mobil WCF data services and parses their JSON responses.
 */
public class BauApiClient {

    private Context context;                       // Used for localized error strings (R.string.error_Dataserver)
    private String baseUrl;                        // Base URL of the data service
    private String authToken;
    private String deviceId;                       // Device id sent with every request

    private final String logPrefix;                // Prefix of every log message

    // getGeraeteDetails / getFahrzeugDetails
    // Returns the details of a device (GE) or a vehicle (FA) identified by its cost center id;
    // which of both it is, is read from the local DB.

    /**
     * Loads the master data (Stammdaten) of a single device or vehicle, based on its cost center id
     * @param id cost center id of the device
     * @return DetailedContent Object with all master data of the device
     * @throws IOException
     */
    public DetailedContent loadDeviceDetails(int id) throws IOException {
        CostCenter cc = AppState.getDatabase().getCostCenter(id, "???");
        String type;
        DetailedContent content;
        StringBuilder urlStringBuilder = new StringBuilder();
        HttpURLConnection urlConnection;

        urlStringBuilder.append("?");
        urlStringBuilder.append("DeviceID=");
        urlStringBuilder.append(HttpUtils.urlEncode("'"+deviceId+"'"));
        urlStringBuilder.append("&");
        urlStringBuilder.append("ID_Kostenstelle=");
        urlStringBuilder.append(id);

        String url;
        String serviceName;
        if (cc.type == "GE") {
            type = "GE";
            GeContent geContent = AppState.getDatabase().getGeContent(id);
            content = new DetailedContent(type, geContent.getId(), geContent.name,
                    geContent.dueDate, geContent.description, geContent.note,
                    geContent.locked, geContent.category, geContent.amount, geContent.createdDate,
                    geContent.checked, geContent.customerScanCode, geContent.remarks);
            serviceName = "getGeraeteDetails";
            url = baseUrl + "/getGeraeteDetails" + urlStringBuilder.toString();
        } else {
            type = "FA";
            StationInfo fa = AppState.getDatabase().getStationInfo(id);
            content = new DetailedContent(type, fa.getId(), fa.name,
                    fa.date, fa.zone, fa.city,
                    false, 0, 0, null,
                    false, fa.customerScanCode, fa.remarks);
            serviceName = "getFahrzeugDetails";
            url = baseUrl + "/getFahrzeugDetails" + urlStringBuilder.toString();
        }
        try {
            urlConnection = HttpUtils.openGet(url, deviceId);
            try {
                JSONObject jsonObjectData = HttpUtils.readJsonObject(urlConnection).getJSONObject("d");
                // the result object is named like the called service
                JSONObject jsonObject = jsonObjectData.getJSONObject(serviceName);
                content.pageCount = jsonObject.getInt("ID_Kontakt_Fremdgeraet");
                content.length = jsonObject.getDouble("Anfangsstand");
                content.width = jsonObject.getDouble("AktuellerStand");
                content.unit = jsonObject.getString("Bemerkung");
                content.comment = jsonObject.getString("Fahrerinfo");
                content.extended = jsonObject.getBoolean("Fremdgeraet");
                content.finish = jsonObject.getString("Hersteller");
                content.colour = jsonObject.getString("HerstellerType");
                content.volume = jsonObject.getDouble("Hubraum");
                content.price = jsonObject.getDouble("Inhalt_cbm");
                content.offset = jsonObject.getDouble("SizeHeight");
                content.sizeLength = jsonObject.getDouble("SizeLength");
                content.limit = jsonObject.getDouble("SizeWidth");
                content.height = jsonObject.getDouble("Stundenvorgabe");
                content.material = jsonObject.getString("Kennzeichen");
                content.maxValue = jsonObject.getDouble("Leistung_KW");
                content.reference = jsonObject.getString("Modellschluessel");
                content.minValue = jsonObject.getDouble("ZuladungKG");
                content.weight = jsonObject.getDouble("ZulGesGewichtKG");
                content.approved = jsonObject.getBoolean("HasMerkmale");
                content.version = jsonObject.getInt("ID_Fahrer");
                content.archived = jsonObject.getBoolean("Privatnutzung");
                if (!jsonObject.isNull("Erstzulassung"))
                    content.approvedAt = parseMsDate(jsonObject.getString("Erstzulassung"));
                if (!jsonObject.isNull("AktuellerStandDatum"))
                    content.expiresAt = parseMsDate(jsonObject.getString("AktuellerStandDatum"));
                if (!jsonObject.isNull("hasPhoto"))
                    content.guid = UUID.fromString(jsonObject.getString("hasPhoto"));
                if (jsonObject.has("KMBS_Stand_Einheit"))
                    content.remarks = jsonObject.getString("KMBS_Stand_Einheit");

                if (content.type == "GE") {
                    if (!jsonObject.isNull("Zusatzschalen"))
                        content.location = jsonObject.getString("Zusatzschalen");
                    if (!jsonObject.isNull("SwSchnellwechsler"))
                        content.category = jsonObject.getString("SwSchnellwechsler");
                    content.supplier = jsonObject.getString("Beweglich");
                }
                content.sortOrder = jsonObject.getInt("ErfassungsArt");
            } catch (JSONException e) {
                Log.e("bau-mobil", logPrefix + "JSON Exception getGeraeteOnKostenstellenWithExpiredQualificationList :" + e.getMessage());

            }
            HttpUtils.disconnectQuietly(urlConnection);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getGeraeteOnKostenstellenWithExpiredQualificationList Status exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
        return content;
    }

    // SendLeistungserfassungLV
    // Uploads a locally created performance record (service item) to the server.
    // The call is successful if the server returns the HTTP status code 201 (Created).

    /**
     * Sends a performance record to the server
     * @param act a ServiceItem object with additional data
     * @return boolean true, if data has been successfully transferred, false otherwise
     */
    public boolean sendPerformanceRecord(ServiceItem act) {
        boolean result = false;
        int responseCode;
        StringBuilder urlStringBuilder = new StringBuilder();
        HttpURLConnection urlConnection;
        urlStringBuilder.append(baseUrl + "/Leistungserfassung_LV?");
        JSONObject jsonObject;
        TimeEntry2 te =  AppState.getDatabase().getTimeEntry(act.subId);
        try {
            jsonObject = JsonPayloadBuilder.buildLeistungserfassungLvObject(act, baseUrl, te.getStartDate(), te.getWorkedMinutes(), null);
            urlConnection = HttpUtils.openPost(urlStringBuilder.toString(), deviceId);
            responseCode = HttpUtils.postJsonObject(urlConnection, jsonObject);
            if (responseCode != 201) {
                String header = HttpUtils.readResponseBody(urlConnection);
                Log.e("bau-mobil", logPrefix + "SendLeistungErfassungLV " + header);
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + "SendLeistungErfassungLV :" + e.getMessage());
            return result;
        }
        return responseCode == 201 ? true : false;
    }

    // getGeraeteInTransfer
    // A list is loaded from the server that contains the device ID and the ID of the transfer
    // to which the device is assigned.

    /**
     * Reads Devices to be transferred from the Server
     * @return an ArrayList of LabelEntry's
     * @throws IOException
     */
    public ArrayList<LabelEntry> loadTransferDevices() throws IOException {
        ArrayList<LabelEntry> list = new ArrayList<>();

        String url;
        JSONArray jsonArr;
        HttpURLConnection urlConnection;
        LabelEntry item;
        url = baseUrl + "/getGeraeteInTransfer";
        try {
            urlConnection = HttpUtils.openGet(url, deviceId);
            try {
                jsonArr = HttpUtils.readResultsArray(urlConnection);
                for (int i = 0; i <= jsonArr.length() - 1; i++) {
                    JSONObject jsonObject = jsonArr.getJSONObject(i);
                    item = new LabelEntry();
                    item.code = jsonObject.getInt("IDGeraet");
                    item.description = jsonObject.getString("IDTransfer");
                    list.add(item);
                }
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d")
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                else
                    Log.e("bau-mobil", logPrefix + "JSON Exception getGeraeteInTransfer :" + e.getMessage());

            }
            HttpUtils.disconnectQuietly(urlConnection);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getGeraeteInTransfer exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
        return list;
    }

    // SendLeistungserfassungLVMain
    // Uploads a locally created performance entry to the server. The call is successful if the
    // server returns the HTTP status code 201 (Created), or if the server reports that the entry
    // already exists (duplicate primary key). After a status 500 the entry is sent once more,
    // this time without its UUID.

    /**
     * Sends a performance entry to the server
     * @param ws
     * @return true if PerformanceEntry has been sent successful, false otherwise
     */
    public boolean sendPerformanceEntry(WorkSession ws) {
        boolean result = false;
        int responseCode = 0;
        StringBuilder urlStringBuilder = new StringBuilder();
        HttpURLConnection urlConnection;
        urlStringBuilder.append(baseUrl + "/Leistungserfassung_LV_Main?");
        JSONStringer jsonObject = null;
        TimeEntry2 te =  AppState.getDatabase().getTimeEntry(ws.id);
        int errorCountOneMoreTries = 0;
        String errorMessageString;

        while (responseCode != 201) {
            if (errorCountOneMoreTries > 1)
                break;
            else {
                try {
                    if (errorCountOneMoreTries == 0) {
                        jsonObject = JsonPayloadBuilder.buildLeistungserfassungLvMainStringer(ws, baseUrl, te.getStartDate(), te.getWorkedMinutes(), te.getUuid());
                    }
                    errorCountOneMoreTries = errorCountOneMoreTries+1;

                    if (responseCode == 500)
                        jsonObject = JsonPayloadBuilder.buildLeistungserfassungLvMainStringer(ws, baseUrl, te.getStartDate(), te.getWorkedMinutes(), null);

                urlConnection = HttpUtils.openPost(urlStringBuilder.toString(), deviceId);
                responseCode = HttpUtils.postStringer(urlConnection, jsonObject);
                if (responseCode == 201) {
                    String header = HttpUtils.readResponseBody(urlConnection);
                    if (header.contains("PK_tbl_Leistungserfassung_LV_Main")) {
                        Log.d("bau-mobil", logPrefix + " duplicate key in object");
                        return true;
                    }
                } else {
                    errorMessageString = HttpUtils.readErrorBody(responseCode, urlConnection.getErrorStream());
                    Log.e("bau-mobil", logPrefix + "SendData with UUID:" + errorMessageString);
                    if (errorMessageString.contains("PK_tbl_Leistungserfassung_LV_Main"))
                        return true;
                    }
                } catch (Exception e) {
                    Log.e("bau-mobil", logPrefix + "SendLeistungErfassungLV :" + e.getMessage());
                    return result;
                }
            }
        }
        return responseCode == 201 ? true : false;
    }

    // Geraete
    // Loads the devices from the server: with a date only those changed since then,
    // without a date all active devices.
    /**
     * loads a List from Geraete/Devices from the Server
     * @param checkExpiredDate
     * @return list of a List from Geraete/Devices from the Server
     * @throws IOException
     * @throws JSONException
     */
    ArrayList<GeContent> loadDevices(Date checkExpiredDate) throws IOException, JSONException {
        ArrayList<GeContent> list = new ArrayList<GeContent>();
        JSONArray jsonArr;
        HttpURLConnection urlConnection;
        GeContent item;
        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append("?");

        if (checkExpiredDate != null) {
            urlStringBuilder.append("$filter=");
            urlStringBuilder.append(HttpUtils.urlEncode("ADatum_K ge " + HttpUtils.formatDate(checkExpiredDate)
                    + " or ADatum_T ge " + HttpUtils.formatDate(checkExpiredDate)
                    + " or ADatum_Z ge " + HttpUtils.formatDate(checkExpiredDate)));
        }
        else {
            urlStringBuilder.append("$filter=");
            urlStringBuilder.append(HttpUtils.urlEncode("Aktiv eq true"));
        }

        try {
            urlConnection = HttpUtils.openGet(baseUrl + "/Geraete" +URLEncoder.encode(urlStringBuilder.toString(),  "UTF8"), deviceId);
            jsonArr = HttpUtils.readResultsArray(urlConnection);
            try {
                for (int i = 0; i <= jsonArr.length() - 1; i++) {
                    item = new GeContent();
                    JSONObject jsonObject = jsonArr.getJSONObject(i);
                    item.name = jsonObject.getString("Bezeichnung").toString();
                    item.setCostCenterId( jsonObject.getInt("ID_Kostenstelle"));
                    item.note = jsonObject.getString("Geraete_Art").toString();
                    item.description = jsonObject.getString("Seriennummer");
                    item.locked = jsonObject.getBoolean("Leistungsgeraet");

                    if (jsonObject.getString("Anschaffungsdatum") != null)
                        item.dueDate = parseDate(jsonObject.getString("Anschaffungsdatum"));

                    if (jsonObject.has("Scancode"))
                        item.code = String.valueOf(jsonObject.get("Scancode")).toUpperCase();

                    item.active = jsonObject.getBoolean("Aktiv");
                    item.category = jsonObject.getInt("ZusatzEingabe");
                    item.amount = jsonObject.getDouble("ZaehlerStand");
                    if (jsonObject.has("ZaehlerVonTelematik"))
                        item.checked = jsonObject.getBoolean("ZaehlerVonTelematik");

                    if (jsonObject.has("ID_Kostenstelle_ext"))
                        if (jsonObject.isNull("ID_Kostenstelle_ext") == false)
                            item.externalCostCenterId = jsonObject.getString("ID_Kostenstelle_ext");
                    if (jsonObject.has("ScanCode_Kunde"))
                        if (jsonObject.isNull("ScanCode_Kunde") == false)
                            item.customerScanCode = jsonObject.getString("ScanCode_Kunde");


                    list.add(item);
                }
                System.gc();
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d")
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                else
                    Log.e("bau-mobil", logPrefix + "JSON Exception getGeraeteList :" + e.getMessage());

            }
            HttpUtils.disconnectQuietly(urlConnection);
        } catch (WCFioException e) {
            // a 404 from the server yields an empty list
            if (e.statusCode != 404)
            {
                Log.e("bau-mobil", logPrefix + "IOException getGeraeteList exception:" + e.getMessage());
                throw new IOException(e.getMessage());
            }
        }
        return list;
    }

}
