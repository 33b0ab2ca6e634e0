package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import app.model.ValueList;
import app.model2.CharacteristicGroup;
import model2.Employee;
import app.model2.ProjectRef;
import app.model2.TimeEntry2;
import app.model2.Werkstattauftrag;
import app.model2.Badge;
import app.model2.Zulagenerfassung;
import app.model2.Entity;
import state.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BauApiClient {

    private String baseUrl;
    private String deviceId;
    private Context context;
    private final String logTag;
    private final String logPrefix;
    private String userName;

    boolean sendWorkOrder(Werkstattauftrag m) {
        StringBuilder url = new StringBuilder();
        JSONStringer jsonStringer;
        boolean isOK = false;


        url.append(baseUrl + "/Werkstattauftrag");
        try {
            jsonStringer = JsonPayloadBuilder.buildWerkstattauftragStringer(m, baseUrl);
            HttpURLConnection con = HttpUtils.openPost(url.toString(), deviceId);

            int status = HttpUtils.postStringer(con, jsonStringer);
            switch (status) {
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                case HttpURLConnection.HTTP_NOT_FOUND:
                    isOK = true;
                    break;
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + "SendWerkstattAuftrag :" + e.getMessage());
            isOK = false;
        }
        return isOK;
    }

    public ArrayList<Badge> getMeasurementUnits(java.util.Date changedate) throws IOException, JSONException {
        ArrayList<Badge> list = new ArrayList<Badge>();
        HttpURLConnection con = null;
        JSONArray tempList;
        StringBuilder url = new StringBuilder();

        url.append("?");
        if (changedate != null) {
            url.append("$filter=");
            url.append(HttpUtils.urlEncode("Datum_A ge " + HttpUtils.formatDate(changedate)));
        } else {
            url.append("$filter=");
            url.append(HttpUtils.urlEncode("Aktiv eq true"));
        }
        try {
            con = HttpUtils.openGet(baseUrl + "/Mengeneinheiten" + URLEncoder.encode(url.toString(), "UTF8"), deviceId);
            tempList = HttpUtils.readResultsArray(con);
            try {
                for (int i = 0; i <= tempList.length() - 1; i++) {
                    Badge m = new Badge();
                    JSONObject obj = tempList.getJSONObject(i);
                    m.priority = obj.getInt("ID");
                    m.code = obj.getString("Mengeneinheit");
                    m.enabled = obj.getBoolean("Aktiv");
                    list.add(m);
                    while (obj.keys().hasNext()) {
                        obj.remove((String) obj.keys().next());
                    }
                }
            } catch (org.json.JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new de.bravonor.wcfclient.WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e("bau-mobil", logPrefix + "JSON Exception getMengenEinheiten:" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
        } catch (de.bravonor.wcfclient.WCFioException ex) {
            if (ex.responseCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getMengenEinheiten ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        return list;
    }

    public boolean sendAllowanceRecord(Zulagenerfassung record) {
        StringBuilder url = new StringBuilder();
        JSONStringer w;
        int status = 0;
        boolean isOK = false;
        int count = 0;


        url.append(baseUrl + "/Zulagenerfassung?$format=json");
        AppState appState = AppState.getInstance();
        TimeEntry2 erf = appState.findTimeEntry(record.timeEntryId);
        // at most two attempts; the retry after a server error goes without the UUID
        while ((status != HttpURLConnection.HTTP_CREATED) && (count <= 1)) {
            try {
                UUID erfUUID = erf.getUuid();
                if ((status == HttpURLConnection.HTTP_INTERNAL_ERROR) || (erf.getDuration() == 0)) {
                    erfUUID = null;
                }
                w = JsonPayloadBuilder.buildZulagenErfassungStringer(record, baseUrl, erf.getStartDate(), erf.getWorkedMinutes(), erfUUID);
                count++;
                HttpURLConnection con = HttpUtils.openPost(url.toString(), deviceId);
                status = HttpUtils.postBody(con, w.toString());

                if (status != HttpURLConnection.HTTP_CREATED && status != HttpURLConnection.HTTP_INTERNAL_ERROR && count > 1) {
                    InputStream is = con.getErrorStream();
                    String responseReason = HttpUtils.readErrorBody(status, is);
                    Log.e("bau-mobil", logPrefix + "SendData with UUID:" + responseReason);
                }
            } catch (Exception e) {
                Log.e("bau-mobil", logPrefix + "SendZulagenErfassung :" + e.getMessage());
                isOK = false;
                return isOK;
            }
        }
        switch (status) {
            case HttpURLConnection.HTTP_CREATED:
                isOK = true;
                break;
        }
        return isOK;
    }

    public Entity getCharacteristic(int id) throws IOException, JSONException {
        HttpURLConnection con = null;
        Entity info = null;
        JSONObject tempObj;
        StringBuilder url = new StringBuilder();

        url.append("?");
        url.append("DeviceID=").append(HttpUtils.urlEncode("'" + deviceId + "'"));
        url.append("&ID=").append(id);

        System.gc();
        try {
            con = HttpUtils.openGet(baseUrl + "/getMerkmal" + url, deviceId);
            tempObj = HttpUtils.readJsonObject(con);
            JSONObject obj = tempObj.getJSONObject("d").getJSONObject("getMerkmal");
            info = new Entity();
            info.id = obj.getInt("ID_FGQualifikation");
            info.parentId = obj.getInt("ID_Group");
            info.name = obj.getString("Q_Bezeichnung");
            info.rowCount = obj.getInt("ID_Referenz");
            info.kind = obj.getInt("ID_Qualifikation");
            info.closedAt = parseMsDate(obj.getString("Datum_Erinnerung"));
            info.active = obj.getBoolean("Erinnerung");
            info.memo = obj.getString("DokumentName");
            info.amount = obj.getDouble("Wert_Zahl");
            info.dueAt = parseMsDate(obj.getString("Wert_Datum"));
            info.code = obj.getString("Wert_Text");
            info.createdAt = parseMsDate(obj.getString("Gueltig_Von"));
            info.updatedAt = parseMsDate(obj.getString("Gueltig_Bis"));
            info.label = obj.getString("Zusatzeingabe");
            info.pinned = obj.getBoolean("HasDocument");
            info.level = obj.getInt("Q_Typ");
            info.mime = obj.getString("Referenz_Bezeichnung");
            info.hash = obj.getString("ID_Schluessel_Referenz_Art");
            info.synced = obj.getBoolean("InContainer");

            while (obj.keys().hasNext()) {
                obj.remove((String) obj.keys().next());
            }

            System.gc();
            HttpUtils.disconnectQuietly(con);
        } catch (de.bravonor.wcfclient.WCFioException ex) {
            if (ex.responseCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.d("bau-mobil", logPrefix + "IOException getMerkmal ex:" + ex.getStackTrace().toString());
                Log.e("bau-mobil", logPrefix + "IOException getMerkmal ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return info;
    }

    public void setUpdateFlag() throws de.bravonor.wcfclient.WCFioException, java.lang.InterruptedException, java.util.concurrent.ExecutionException {
        class SetUpdateFlagTask extends AsyncTask<Integer, Integer, String> {
            private Context context = null;

            public SetUpdateFlagTask(Context c) {
                this.context = c;
            }

            @Override
            protected String doInBackground(Integer ... _id) {
                String exceptionText = null;

                try {
                    HttpUtils.readJsonObject(HttpUtils.openGetWithHeaders(baseUrl + "/SetUpdateFlag",  3, deviceId, false));
                } catch (de.bravonor.wcfclient.WCFioException ex) {
                    if (ex.responseCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                        Log.e("bau-mobil", logPrefix + "IOException SetUpdateFlag exception:" + ex.getMessage());
                        exceptionText = ex.getMessage();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("bau-mobil", logPrefix + "Exception SetUpdateFlag exception:" + ex.getMessage());
                    exceptionText = ex.getMessage();
                }
                return exceptionText;
            }
        }

        String exceptionText = new SetUpdateFlagTask(context).execute().get();
        if(exceptionText != null) {
            throw new de.bravonor.wcfclient.WCFioException(context.getString(R.string.error_Dataserver) + " " + exceptionText);
        }
    }

    public ArrayList<CharacteristicGroup> getCharacteristicGroups(java.util.Date changedate) throws IOException, JSONException {
        ArrayList<CharacteristicGroup> list = new ArrayList<CharacteristicGroup>();
        HttpURLConnection con = null;
        JSONArray tempList;
        StringBuilder url = new StringBuilder();

        url.append("?");
        if (changedate != null) {
            url.append(HttpUtils.urlEncode("datum=" + HttpUtils.formatDate(changedate)));
        }
        try {
            con = HttpUtils.openGet(baseUrl + "/getMerkmalGruppen" + URLEncoder.encode(url.toString(), "UTF8"), deviceId);
            tempList = HttpUtils.readResultsArray(con);
            try {
                for (int i = 0; i <= tempList.length() - 1; i++) {
                    JSONObject obj = tempList.getJSONObject(i);
                    CharacteristicGroup cg = new CharacteristicGroup(obj.getInt("GruppenID"), obj.getString("Bezeichnung"));
                    cg.active = obj.getBoolean("Aktiv");

                    list.add(cg);
                    while (obj.keys().hasNext()) {
                        obj.remove((String) obj.keys().next());
                    }
                }
            } catch (org.json.JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new de.bravonor.wcfclient.WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e("bau-mobil", logPrefix + "JSON Exception getMerkmalGruppen:" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
        } catch (de.bravonor.wcfclient.WCFioException ex) {
            if (ex.responseCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getMengenEinheiten ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        return list;
    }

    public ValueList<ProjectRef> updateContainerDevices(int containerId, String newSubs, String deletedSubs) throws IOException, JSONException {
        HttpURLConnection con = null;
        JSONArray tempList;
        StringBuilder url = new StringBuilder();
        ValueList<ProjectRef> list = new ValueList<ProjectRef>(null);

        url.append("?");
        url.append("DeviceID=").append(HttpUtils.urlEncode("'" + deviceId + "'"));
        url.append("&ContainerID=").append(containerId);
        url.append("&NewSubs=").append(HttpUtils.urlEncode("'" + newSubs + "'"));
        url.append("&DeletedSubs=").append(HttpUtils.urlEncode("'" + deletedSubs + "'"));
        try {
            con = HttpUtils.openGet(baseUrl + "/updateContainerGeraete" + url.toString(), deviceId);
            tempList = HttpUtils.readResultsArray(con);
            try {
                for (int i = 0; i <= tempList.length() - 1; i++) {
                    JSONObject obj = tempList.getJSONObject(i);
                    list.add(new ProjectRef(obj.getInt("ID_ContainerKostenstelle"), obj.getInt("ID_Kostenstelle"), obj.getString("Bezeichnung"), obj.getString("Kostenstellen_Art"), obj.getInt("Mode"), obj.getBoolean("Mobilerfassbar"), obj.getBoolean("Aktiv")));
                    while (obj.keys().hasNext()) {
                        obj.remove((String) obj.keys().next());
                    }
                }
            } catch (org.json.JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new de.bravonor.wcfclient.WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e("bau-mobil", logPrefix + "JSON Exception getContainerGeraete:" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
        } catch (de.bravonor.wcfclient.WCFioException ex) {
            if (ex.responseCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getContainerGeraete ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        return list;
    }

    public ValueList<Entity> getCharacteristics(int costcenterid, boolean withContainer) throws IOException, JSONException {
        HttpURLConnection con = null;
        JSONArray tempList;
        Entity info;
        StringBuilder url = new StringBuilder();
        ValueList<Entity> list = new ValueList<Entity>(null);
        url.append("?");
        url.append("&DeviceID=").append(HttpUtils.urlEncode("'" + deviceId + "'"));
        url.append("&ID_Kostenstelle=").append(costcenterid);
        url.append("&IncludeContainer=").append(withContainer);
        System.gc();
        try {
            con = HttpUtils.openGet(baseUrl + "/getMerkmale" + url, deviceId);
            tempList = HttpUtils.readResultsArray(con);
            try {
                for (int i = 0; i <= tempList.length() - 1; i++) {
                    info = new Entity();
                    JSONObject obj = tempList.getJSONObject(i);
                    info.id = obj.getInt("ID_FGQualifikation");
                    info.parentId = obj.getInt("ID_Group");
                    info.name = obj.getString("Q_Bezeichnung");
                    info.rowCount = obj.getInt("ID_Referenz");
                    info.kind = obj.getInt("ID_Qualifikation");
                    info.closedAt = parseMsDate(obj.getString("Datum_Erinnerung"));
                    info.active = obj.getBoolean("Erinnerung");
                    if (!obj.isNull("DokumentName")) {
                        info.memo = obj.getString("DokumentName");
                    }
                    info.amount = obj.getDouble("Wert_Zahl");
                    info.dueAt = parseMsDate(obj.getString("Wert_Datum"));
                    if (!obj.isNull("Wert_Text")) {
                        info.code = obj.getString("Wert_Text");
                    }
                    info.createdAt = parseMsDate(obj.getString("Gueltig_Von"));
                    info.updatedAt = parseMsDate(obj.getString("Gueltig_Bis"));
                    if (!obj.isNull("Zusatzeingabe")) {
                        info.label = obj.getString("Zusatzeingabe");
                    }
                    info.pinned = obj.getBoolean("HasDocument");
                    info.level = obj.getInt("Q_Typ");
                    if (!obj.isNull("Referenz_Bezeichnung")) {
                        info.mime = obj.getString("Referenz_Bezeichnung");
                    }
                    info.hash = obj.getString("ID_Schluessel_Referenz_Art");
                    info.synced = obj.getBoolean("InContainer");
                    Log.d("bau-mobil", logPrefix + " " + String.valueOf(info.kind) + " - " + info.name + " - " + info.label);
                    list.add(info);
                    while (obj.keys().hasNext()) {
                        obj.remove((String) obj.keys().next());
                    }
                }
                System.gc();
            } catch (org.json.JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new de.bravonor.wcfclient.WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e("bau-mobil", logPrefix + "JSON Exception getMerkmale:" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
        } catch (de.bravonor.wcfclient.WCFioException ex) {
            if (ex.responseCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.d("bau-mobil", logPrefix + "IOException getMerkmale ex:" + ex.getStackTrace().toString());
                Log.e("bau-mobil", logPrefix + "IOException getMerkmale ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return list;
    }

    public boolean setCostCenterField(Integer centerId, String field, String value) throws Exception {
        HttpURLConnection con = null;
        boolean isOK = true;
        JSONObject tempObj;
        StringBuilder url = new StringBuilder();
        url.append("?");
        url.append("DeviceID=").append(HttpUtils.urlEncode("'" + deviceId + "'"));
        url.append("&ID_Kostenstelle=").append(String.valueOf(centerId));
        url.append("&FieldName=").append(HttpUtils.urlEncode("'" + field + "'"));
        url.append("&Value=").append(HttpUtils.urlEncode("'" + value + "'"));
        try {
            isOK = false;
            con = HttpUtils.openGet(baseUrl + "/SetKostenstellenField" + url.toString(), deviceId);
            try {
                tempObj = HttpUtils.readJsonObject(con);
                if (tempObj != null) {
                    isOK = tempObj.getJSONObject("d").getBoolean("SetKostenstellenField");
                }

            } catch (org.json.JSONException e) {
                Log.e("bau-mobil", logPrefix + "JSON Exception UpdateKostenstelle :" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(con);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException UpdateKostenstelle Status exception:" + ex.getMessage());
            throw new Exception(ex.getMessage());
        }
        return isOK;
    }

    public Employee getEmployee(Integer personnelNumber) {
        Employee employee = null;
        Exception exception;
        HttpURLConnection con = null;
        StringBuilder url = new StringBuilder();

        url.append("?");
        try {
            url.append("$filter=").append(HttpUtils.urlEncode("ID_PersonalNr eq " + personnelNumber));
            con = HttpUtils.openGet(baseUrl + "/Mitarbeiter" + url, deviceId);
            JSONArray result = HttpUtils.readResultsArray(con);
            try {
                for (int i = 0; i <= result.length() - 1; i++) {
                    employee = new Employee();
                    JSONObject jsonEmployee = result.getJSONObject(i);
                    employee.name = jsonEmployee.getString("Name");
                    employee.personnelNumber = jsonEmployee.getInt("ID_PersonalNr");
                    employee.firstName = jsonEmployee.getString("Vorname");
                    employee.mobilePhone = jsonEmployee.getString("TelefonMobil");
                    employee.privatePhone = jsonEmployee.getString("TelefonPrivat");
                    employee.siteManager = jsonEmployee.getBoolean("Bauleiter");
                    employee.active = (jsonEmployee.getInt("Aktiv") == 1);
                    employee.groupLeader = jsonEmployee.getBoolean("GruppenLeiter");
                    employee.commercial = jsonEmployee.getBoolean("Gewerblich");
                    if(jsonEmployee.has("ALT_IDErfasser")) {
                        employee.recorderId = jsonEmployee.getInt("ALT_IDErfasser");
                    }
                    employee.groupId = jsonEmployee.getInt("MitarbeiterGruppeID");
                    if(jsonEmployee.has("ID_PersonalNr_ext") && !jsonEmployee.isNull("ID_PersonalNr_ext")) {
                        employee.externalId = jsonEmployee.getString("ID_PersonalNr_ext");
                    }
                    while (jsonEmployee.keys().hasNext()) {
                        jsonEmployee.remove((String) jsonEmployee.keys().next());
                    }
                }
                System.gc();
            } catch (org.json.JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new de.bravonor.wcfclient.WCFioException(context.getString(R.string.error_Dataserver));
                } else {
                    Log.e("bau-mobil", logPrefix + "JSON Exception getMitarbeiterList:" + e.getMessage());
                }
            }
            HttpUtils.disconnectQuietly(con);
            return employee;

        } catch (de.bravonor.wcfclient.WCFioException ex) {
            if (ex.responseCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException getMitarbeiter ex:" + ex.getMessage());
            }
        } catch (Exception ex2) {
            exception = ex2;
            Log.e("bau-mobil", logPrefix + "Exception getMitarbeiter ex:" + exception.getMessage());
        }
        return employee;
    }

    public boolean setMileageOperatingHours(Integer centerId, java.util.Date date, double value) throws Exception {
        HttpURLConnection con = null;
        boolean isOK = true;
        JSONObject tempObj;
        StringBuilder url = new StringBuilder();
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        formatter.setGroupingUsed(false);
        url.append("?");
        url.append("DeviceID=").append(HttpUtils.urlEncode("'" + deviceId + "'"));
        url.append("&ID_Kostenstelle=").append(String.valueOf(centerId));
        url.append("&Zaehlerdatum=").append(HttpUtils.formatDate(date));
        url.append("&Zaehlerstand=").append(formatter.format(value));
        try {
            isOK = false;
            con = HttpUtils.openGet(baseUrl + "/SetKMBetriebsstunden" + url.toString(), deviceId);
            try {
                isOK = false;
                tempObj = HttpUtils.readJsonObject(con);
                if (tempObj != null) {
                    isOK = tempObj.getJSONObject("d").getBoolean("SetKMBetriebsstunden");
                }

            } catch (org.json.JSONException e) {
                Log.e("bau-mobil", logPrefix + "JSON Exception UpdateKostenstelleZaehler :" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(con);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException UpdateKostenstelleZaehler Status exception:" + ex.getMessage());
            throw new Exception(ex.getMessage());
        }
        return isOK;
    }

}
