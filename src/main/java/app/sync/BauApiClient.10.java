package app.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import app.model.TimeOfDay;
import app.model2.Activity2;
import app.model2.AllowanceSubgroup;
import app.model2.HourRecording;
import app.model2.Order;
import app.model2.Picture;
import app.model2.Position;
import app.model2.Progress;
import app.model2.Registration;
import app.model2.Segment;
import app.model2.StationInfo;
import state.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BauApiClient {
    private static final String TAG = "bau-mobil";
    private final String logPrefix;
    private String baseUrl;
    private Context context;
    private String deviceId;
    private String userName;

    public Order parseTransfer(JSONObject item) {
        Order orderReturn = null;
        JSONArray details = null;
        try {
            orderReturn = new Order(UUID.fromString(item.getString("ID_GeraeteTransfer")));
            if (item.has("Datum")) {
                orderReturn.setDate(parseDate(item.getString("Datum")));
            }
            if (item.has("BelegNummer")) {
                orderReturn.setDocumentNumber(item.getInt("BelegNummer"));
                orderReturn.onDocumentNumberChanged();
            }
            if (item.has("BelegStatus")) {
                orderReturn.setDocumentStatus(AppState.DeliveryState.fromValue(item.getInt("BelegStatus")));
            }
            if (item.has("Datum_Aenderung")) {
                orderReturn.setChangedDate(parseDate(item.getString("Datum_Aenderung")));
            }
            if (item.has("BelegStatus")) {
                orderReturn.setDocumentStatus(AppState.DeliveryState.fromValue(item.getInt("BelegStatus")));
            }
            if (item.has("Infotext")) {
                if (!item.isNull("Infotext")) {
                    orderReturn.setInfoText(item.getString("Infotext"));
                }
            }
            if (item.has("ID_Kostenstelle_Abgang")) {
                orderReturn.setSourceCostCenter(AppState.getDatabase().findCostCenter(item.getInt("ID_Kostenstelle_Abgang"), "???"));
            }
            if (item.has("ID_Kostenstelle_Zugang")) {
                if (!item.isNull("ID_Kostenstelle_Zugang")) {
                    orderReturn.setTargetCostCenter(AppState.getDatabase().findCostCenter(item.getInt("ID_Kostenstelle_Zugang"), "???"));
                }
            }
            if (item.has("ID_PersonalNr_Erfasser")) {
                orderReturn.setCreatorId(item.getInt("ID_PersonalNr_Erfasser"));
            }
            if (item.has("ID_PersonalNr_Aenderung")) {
                orderReturn.setEditorId(item.getInt("ID_PersonalNr_Aenderung"));
            }
            if (item.has("ID_PersonalNr_Erfasser_Annahme")) {
                if (!item.isNull("ID_PersonalNr_Erfasser_Annahme")) {
                    orderReturn.setAcceptorId(item.getInt("ID_PersonalNr_Erfasser_Annahme"));
                }
            }
            if (item.has("ID_NextTransfer")) {
                if (!item.isNull("ID_NextTransfer")) {
                    orderReturn.setNextTransferId(UUID.fromString(item.getString("ID_NextTransfer")));
                }
            }
            if (item.has("tbl_Geraete_Transfer_Position")) {
                details = item.getJSONArray("tbl_Geraete_Transfer_Position");
                for (int i = 0; i <= details.length() - 1; i++) {
                    JSONObject jsonObject1 = details.getJSONObject(i);
                    if (jsonObject1 != null) {
                        UUID itemIdGuid = UUID.fromString(jsonObject1.getString("ID_Guid"));
                        Position position = (Position) orderReturn.getPositions().findById(itemIdGuid);
                        if (position == null) {
                            Position add_pos = new Position(jsonObject1.getInt("ID_Kostenstelle"));
                            add_pos.id = itemIdGuid;
                            add_pos.setDelivered(jsonObject1.getInt("geliefert"));
                            orderReturn.getPositions().add(add_pos);
                        } else if (position.getDelivered() != jsonObject1.getInt("geliefert")) {
                            position.setDelivered(jsonObject1.getInt("geliefert"));
                            position.changedAt = new Date();
                        }
                    }
                }
                orderReturn.setSyncState(1);
                orderReturn.save();
            }
        } catch (JSONException ex) {
            Log.e(TAG, this.logPrefix + ex.toString());
        }
        return orderReturn;
    }

    public ArrayList<TimeOfDay> getVehicleTimes() throws IOException, JSONException {
        ArrayList<TimeOfDay> times = new ArrayList<>();
        HttpURLConnection conn = null;
        JSONArray json = null;
        String params = "";
        try {
            params = "?";
            conn = HttpUtils.openConnection(this.baseUrl + "/FahrzeugZeiten" + params, this.deviceId);
            json = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= json.length() - 1; i++) {
                    JSONObject jsonObject1 = json.getJSONObject(i);
                    times.add(new TimeOfDay(jsonObject1.getInt("Stunden"), jsonObject1.getInt("Minuten")));
                    // release the parsed values
                    while (true) {
                        if (!jsonObject1.keys().hasNext()) {
                            break;
                        }
                        jsonObject1.remove(jsonObject1.keys().next());
                    }
                }
            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(this.context.getString(R.string.error_Dataserver));
                }
                Log.e(TAG, this.logPrefix + "JSON Exception getFahrzeugZeiten:" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
        } catch (WCFioException ex) {
            if (ex.statusCode != 404) {
                Log.e(TAG, this.logPrefix + "IOException getFahrzeugZeiten ex:" + ex.getMessage());
                throw new IOException(this.context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return times;
    }

    public ArrayList<Segment> getAllowances(Date changedSince) throws IOException, JSONException {
        ArrayList<Segment> allowances = new ArrayList<>();
        StringBuilder url = new StringBuilder();
        StringBuilder params2 = new StringBuilder();
        params2.append("?");
        if (changedSince != null) {
            params2.append("$filter=");
            params2.append(HttpUtils.urlEncode("Datum_A ge " + HttpUtils.formatDate(changedSince)));
        } else {
            params2.append("$filter=");
            params2.append(HttpUtils.urlEncode("Aktiv eq true"));
        }
        // newer server versions offer a dedicated endpoint
        if (AppState.getConfig().getServerVersion().compareTo("1.8.104") >= 0) {
            url.append(this.baseUrl);
            url.append("/getZulage");
            url.append("?");
            url.append(HttpUtils.languageQuery());
            if (changedSince != null) {
                url.append("&datum=");
                url.append(HttpUtils.encodedDate(changedSince));
            }
        } else {
            url.append(this.baseUrl);
            url.append("/Zulagen");
            url.append(params2);
        }
        try {
            HttpURLConnection conn = HttpUtils.openConnection(url.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    Segment allowance = new Segment();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    allowance.id = jsonObject1.getInt("ID_Zulage");
                    allowance.name = jsonObject1.getString("Bezeichnung");
                    allowance.groupId = jsonObject1.getInt("ID_Zulagengruppe");
                    allowance.subgroupId = jsonObject1.getInt("ID_Zulagenuntergruppe");
                    allowance.hint = jsonObject1.getString("Hinweis");
                    allowance.unit = jsonObject1.getString("Einheit");
                    allowance.active = jsonObject1.getBoolean("Aktiv");
                    allowances.add(allowance);
                    while (jsonObject1.keys().hasNext()) {
                        jsonObject1.remove(jsonObject1.keys().next());
                    }
                }
            } catch (JSONException ex) {
                if (ex.getMessage().equals("No value for d")) {
                    throw new WCFioException(this.context.getString(R.string.error_Dataserver));
                }
                Log.e(TAG, this.logPrefix + "JSON Exception getZulagen:" + ex.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
        } catch (WCFioException ex2) {
            if (ex2.statusCode != 404) {
                Log.e(TAG, this.logPrefix + "IOException Zulagen ex:" + ex2.getMessage());
                throw new IOException(this.context.getString(R.string.error_Dataserver_network_error) + ex2.getMessage());
            }
        }
        return allowances;
    }

    public void resetDeviceInfo() {
        StringBuilder append = new StringBuilder().append("?").append("ID=");
        try {
            StringBuilder append2 = new StringBuilder().append("'");
            append2.append(this.deviceId).append("'");
            HttpURLConnection conn = HttpUtils.openConnection(this.baseUrl + "/ResetDeviceInfo" + append.append(HttpUtils.urlEncode(append2.toString())).toString(), this.deviceId);
            HttpUtils.readResponseBody(conn);
            HttpUtils.disconnectQuietly(conn);
        } catch (Exception ex) {
            Log.e(TAG, this.logPrefix + "Exception ResetDeviceInfo exception:" + ex.getMessage());
        }
    }

    public ArrayList<StationInfo> getVehicles(Date changedSince) throws IOException, JSONException {
        ArrayList<StationInfo> vehicles = new ArrayList<>();
        StringBuilder url = new StringBuilder();
        StringBuilder params2 = new StringBuilder();
        params2.append("?");
        if (changedSince != null) {
            params2.append("$filter=");
            params2.append(HttpUtils.urlEncode("Datum_A ge " + HttpUtils.formatDate(changedSince) + " or Datum_T ge " + HttpUtils.formatDate(changedSince) + " or Datum_Z ge " + HttpUtils.formatDate(changedSince)));
        } else {
            params2.append("$filter=");
            params2.append(HttpUtils.urlEncode("Aktiv eq true"));
        }
        url.append(this.baseUrl);
        url.append("/Fahrzeuge");
        url.append(params2);
        try {
            HttpURLConnection conn = HttpUtils.openConnection(url.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    StationInfo station = new StationInfo();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    station.name = jsonObject1.getString("Bezeichnung").toString();
                    station.setCostCenterId(jsonObject1.getInt("ID_Kostenstelle"));
                    station.vehicleType = jsonObject1.getString("Fahrzeug_Art");
                    station.serialNumber = jsonObject1.getString("Seriennummer");
                    if (jsonObject1.getString("Erstzulassung") != null) {
                        station.firstRegistration = parseDate(jsonObject1.getString("Erstzulassung"));
                    }
                    if (jsonObject1.has("ID_Kostenstelle_ext")) {
                        if (!jsonObject1.isNull("ID_Kostenstelle_ext")) {
                            station.externalCostCenterId = jsonObject1.getString("ID_Kostenstelle_ext");
                        }
                    }
                    if (jsonObject1.has("Scancode")) {
                        station.scanCode = String.valueOf(jsonObject1.get("Scancode")).toUpperCase();
                    }
                    station.active = jsonObject1.getBoolean("Aktiv");
                    if (jsonObject1.has("ScanCode_Kunde")) {
                        if (!jsonObject1.isNull("ScanCode_Kunde")) {
                            station.customerScanCode = jsonObject1.getString("ScanCode_Kunde");
                        }
                    }
                    vehicles.add(station);
                    while (jsonObject1.keys().hasNext()) {
                        jsonObject1.remove(jsonObject1.keys().next());
                    }
                }
            } catch (JSONException ex) {
                if (ex.getMessage().equals("No value for d")) {
                    throw new WCFioException(this.context.getString(R.string.error_Dataserver));
                }
                Log.e(TAG, this.logPrefix + "JSON Exception getFahrzeugList :" + ex.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
        } catch (WCFioException ex2) {
            if (ex2.statusCode != 404) {
                Log.e(TAG, this.logPrefix + "IOException getFahrzeugList exception:" + ex2.getMessage());
                throw new IOException(ex2.getMessage());
            }
        }
        return vehicles;
    }

    public ArrayList<Progress> getAllowanceGroups(Date changedSince) throws IOException, JSONException {
        ArrayList<Progress> groups = new ArrayList<>();
        StringBuilder url = new StringBuilder();
        StringBuilder params2 = new StringBuilder();
        params2.append("?");
        if (changedSince != null) {
            params2.append("$filter=");
            params2.append(HttpUtils.urlEncode("Datum_A ge " + HttpUtils.formatDate(changedSince)));
        } else {
            params2.append("$filter=");
            params2.append(HttpUtils.urlEncode("Aktiv eq true"));
        }
        if (AppState.getConfig().getServerVersion().compareTo("1.8.104") >= 0) {
            url.append(this.baseUrl);
            url.append("/getZulagenGruppe");
            url.append("?");
            url.append(HttpUtils.languageQuery());
            if (changedSince != null) {
                url.append("&datum=");
                url.append(HttpUtils.encodedDate(changedSince));
            }
        } else {
            url.append(this.baseUrl);
            url.append("/ZulagenGruppen");
            url.append(params2);
        }
        try {
            HttpURLConnection conn = HttpUtils.openConnection(url.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    Progress group = new Progress();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    group.id = jsonObject1.getInt("ID_Zulagengruppe");
                    group.name = jsonObject1.getString("Bezeichnung");
                    group.active = jsonObject1.getBoolean("Aktiv");
                    groups.add(group);
                    while (jsonObject1.keys().hasNext()) {
                        jsonObject1.remove(jsonObject1.keys().next());
                    }
                }
            } catch (JSONException ex) {
                if (ex.getMessage().equals("No value for d")) {
                    throw new WCFioException(this.context.getString(R.string.error_Dataserver));
                }
                Log.e(TAG, this.logPrefix + "JSON Exception getZulagenGruppen:" + ex.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
        } catch (WCFioException ex2) {
            if (ex2.statusCode != 404) {
                Log.e(TAG, this.logPrefix + "IOException ZulagenGruppen ex:" + ex2.getMessage());
                throw new IOException(this.context.getString(R.string.error_Dataserver_network_error) + ex2.getMessage());
            }
        }
        return groups;
    }

    public boolean sendRegistration(Registration registration) {
        StringBuilder url = new StringBuilder();
        url.append(this.baseUrl);
        url.append("/Anmeldung");
        try {
            JSONStringer data = JsonPayloadBuilder.buildAnmeldungStringer(registration, this.baseUrl);
            HttpURLConnection con = HttpUtils.openPostConnection(url.toString(), this.deviceId);
            int response = HttpUtils.postStringer(con, data);
            if (response == 201) {
                JSONObject object = HttpUtils.readJsonObject(con).getJSONObject("d");
                registration.registrationId = object.getInt("ID_Anmeldung");
                registration.syncState = 1;
                return registration.save();
            }
        } catch (Exception ex1) {
            Log.e(TAG, this.logPrefix + "SendAnmeldung :" + ex1.getMessage());
        }
        return false;
    }

    public String getCompanyName() throws IOException {
        try {
            String firmaResult = null;
            StringBuilder url = null;
            HttpURLConnection conn2 = null;
            try {
                url = new StringBuilder();
                url.append(this.baseUrl);
                url.append("/Config").append("?");
                if (this.deviceId.equals("check")) {
                    conn2 = HttpUtils.openConnectionWithTimeout(url.toString(), 10, this.deviceId, true);
                } else {
                    conn2 = HttpUtils.openConnection(url.toString(), this.deviceId);
                }
                try {
                    JSONObject jsonObject1 = new JSONObject(HttpUtils.readResponseBody(conn2)).getJSONObject("d");
                    JSONObject firmaResultJSON = jsonObject1.getJSONObject("Config");
                    firmaResult = firmaResultJSON.getString("Firma");
                    while (jsonObject1.keys().hasNext()) {
                        jsonObject1.remove(jsonObject1.keys().next());
                    }
                } catch (JSONException ex1) {
                    if (ex1.getMessage().equals("No value for d")) {
                        Log.d(TAG, this.logPrefix + " getFirma url:" + url.toString());
                        throw new WCFioException(this.context.getString(R.string.error_Dataserver));
                    }
                    Log.e(TAG, this.logPrefix + "JSON Exception getFirma :" + ex1.getMessage());
                }
            } catch (WCFioException ex) {
                if (ex.statusCode != 404) {
                    Log.e(TAG, this.logPrefix + "IOException getFirma:" + ex.getMessage());
                    throw new IOException(ex.getMessage());
                }
            } finally {
                HttpUtils.disconnectQuietly(conn2);
            }
            return firmaResult;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public ArrayList<AllowanceSubgroup> getAllowanceSubgroups(Date changedSince) throws IOException, JSONException {
        ArrayList<AllowanceSubgroup> subgroups = new ArrayList<>();
        StringBuilder url = new StringBuilder();
        StringBuilder params2 = new StringBuilder();
        params2.append("?");
        if (changedSince != null) {
            params2.append("$filter=");
            params2.append(HttpUtils.urlEncode("Datum_A ge " + HttpUtils.formatDate(changedSince)));
        } else {
            params2.append("$filter=");
            params2.append(HttpUtils.urlEncode("Aktiv eq true"));
        }
        if (AppState.getConfig().getServerVersion().compareTo("1.8.104") >= 0) {
            url.append(this.baseUrl);
            url.append("/getZulagenUntergruppe");
            url.append("?");
            url.append(HttpUtils.languageQuery());
            if (changedSince != null) {
                url.append("&datum=");
                url.append(HttpUtils.encodedDate(changedSince));
            }
        } else {
            url.append(this.baseUrl);
            url.append("/ZulagenUntergruppen");
            url.append(params2);
        }
        try {
            HttpURLConnection conn = HttpUtils.openConnection(url.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    AllowanceSubgroup subgroup = new AllowanceSubgroup();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    subgroup.id = jsonObject1.getInt("ID_Zulagenuntergruppe");
                    subgroup.name = jsonObject1.getString("Bezeichnung");
                    subgroup.groupId = jsonObject1.getInt("ID_Zulagengruppe");
                    subgroup.active = jsonObject1.getBoolean("Aktiv");
                    subgroups.add(subgroup);
                    while (jsonObject1.keys().hasNext()) {
                        jsonObject1.remove(jsonObject1.keys().next());
                    }
                }
            } catch (JSONException ex) {
                if (ex.getMessage().equals("No value for d")) {
                    throw new WCFioException(this.context.getString(R.string.error_Dataserver));
                }
                Log.e(TAG, this.logPrefix + "JSON Exception getZulagenUnterGruppen:" + ex.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
        } catch (WCFioException ex2) {
            if (ex2.statusCode != 404) {
                Log.e(TAG, this.logPrefix + "IOException ZulagenUnterGruppen ex:" + ex2.getMessage());
                throw new IOException(this.context.getString(R.string.error_Dataserver_network_error) + ex2.getMessage());
            }
        }
        return subgroups;
    }

    boolean sendOrder(Activity2 order, HourRecording hourrecord) {
        JSONObject jsonObject1 = null;
        StringBuilder url = new StringBuilder();
        url.append(this.baseUrl + "/Stundenerfassung_Auftraege");
        try {
            JSONStringer data = JsonPayloadBuilder.buildStundenerfassungAuftraegeStringer(order, hourrecord, this.baseUrl);
            HttpURLConnection con = HttpUtils.openPostConnection(url.toString(), this.deviceId);
            int response = HttpUtils.postStringer(con, data);
            if (response == 201) {
                jsonObject1 = HttpUtils.readJsonObject(con).getJSONObject("d");
                if (jsonObject1 != null && jsonObject1.has("ID_Auftrag")) {
                    order.orderId = jsonObject1.getInt("ID_Auftrag");
                }
            }
            return response == 201 || response == 204 || response == 404;
        } catch (Exception ex1) {
            Log.e(TAG, this.logPrefix + "Send Auftrag :" + ex1.getMessage());
            return false;
        }
    }

    public ArrayList<Picture> getFormulas(Date changedSince) throws IOException, JSONException {
        ArrayList<Picture> formeln = new ArrayList<>();
        StringBuilder params = new StringBuilder();
        params.append("?");
        if (changedSince != null) {
            params.append("$filter=");
            params.append(HttpUtils.urlEncode("Datum_Aenderung ge " + HttpUtils.formatDate(changedSince)));
        } else {
            params.append("$filter=");
            params.append(HttpUtils.urlEncode("Aktiv eq true"));
        }
        try {
            HttpURLConnection conn = HttpUtils.openConnection(this.baseUrl + "/Formeln" + params.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    Picture picture = new Picture();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    picture.id = jsonObject1.getInt("ID_Formel");
                    picture.name = jsonObject1.getString("Bezeichnung");
                    picture.image = Base64.decode(jsonObject1.getString("Bild"), 0);
                    picture.formula = jsonObject1.getString("Formel");
                    picture.rebFunctionName = jsonObject1.getString("FN_REB");
                    picture.hint = jsonObject1.getString("Hinweis");
                    picture.shortName = jsonObject1.getString("Kuerzel");
                    picture.active = jsonObject1.getBoolean("Aktiv");
                    formeln.add(picture);
                    while (jsonObject1.keys().hasNext()) {
                        jsonObject1.remove(jsonObject1.keys().next());
                    }
                }
            } catch (JSONException ex) {
                Log.e(TAG, this.logPrefix + "JSON Exception getFormeln:" + ex.getMessage());
                if (ex.getMessage().contentEquals("No value")) {
                    throw new WCFioException(this.context.getString(R.string.error_Dataserver));
                }
            }
            HttpUtils.disconnectQuietly(conn);
        } catch (WCFioException ex2) {
            if (ex2.statusCode != 404) {
                Log.e(TAG, this.logPrefix + "IOException getFormeln ex:" + ex2.getMessage());
                throw new IOException(this.context.getString(R.string.error_Dataserver_network_error) + ex2.getMessage());
            }
        }
        return formeln;
    }

    public void setFirebaseId(String fireBaseId) throws IOException {
        StringBuilder query = new StringBuilder().append("?").append("ID=").append(String.format("'%s'", new Object[]{URLEncoder.encode(this.deviceId, "UTF8")})).append("&FirebaseID=").append(String.format("'%s'", new Object[]{URLEncoder.encode(fireBaseId, "UTF8")})).append("&$format=json");
        try {
            HttpUtils.disconnectQuietly(HttpUtils.openConnection(this.baseUrl + "/setFireBaseID" + query.toString(), this.deviceId));
        } catch (WCFioException ex) {
            if (ex.statusCode != 404) {
                ex.printStackTrace();
                Log.e(TAG, this.logPrefix + "IOException setFireBaseID exception:" + ex.getMessage());
                throw new IOException(ex.getMessage());
            }
        }
    }
}
