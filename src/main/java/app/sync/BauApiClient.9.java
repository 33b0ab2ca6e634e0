package app.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import app.model.DataItem;
import app.model.DateEntry;
import app.model2.BadgeInfo;
import app.model2.ContainerSummary;
import app.model2.Option;
import app.model2.PhotoDocumentation;
import app.model2.ToggleInfo;
import state.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BauApiClient {

    private final String logPrefix;

    private Context context;
    private String deviceId;
    private String authToken;
    private String baseUrl;

    DataItem getUpdate(int updateID) throws IOException, JSONException {

        WCFioException cancel = null;

        String paramsString = "(" + updateID + ")?";

        DataItem updateElem = null;
        HttpURLConnection httpCon = null;

        try {
            String urlString;

            urlString = "https://releases.example/Releases/UpdateService.svc/mob_Updates_Android" + paramsString;
            httpCon = HttpHelper.openGet(urlString, deviceId);

            // read json result
            JSONObject result = HttpHelper.readJsonObject(httpCon);

            // extract content from it and save it in the updateElem
            JSONObject updateObj = null;
            try {
                updateObj = result.getJSONObject("d");
                updateElem = new DataItem(updateID);

                updateElem.title = "https://releases.example/Releases/UpdateService.svc/Updates_Android(" + String.valueOf(updateID) + ")/$value";
                updateElem.name = updateObj.getString("APK_FileName");
                updateElem.size = updateObj.getInt("APK_File_Size");
                updateElem.subtitle = updateObj.getString("APK_Name");

                if (updateObj.get("Bemerkung") != null)
                    updateElem.description = updateObj.getString("Bemerkung");

                while (updateObj.keys().hasNext()) {
                    updateObj.remove(updateObj.keys().next().toString());
                }
            } catch (JSONException e1) {
                if ("No value for d".equals(e1.getMessage())) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getUpdate :" + e1.getMessage());
            }
            HttpHelper.disconnectQuietly(httpCon);

        } catch (WCFioException e2) {
            cancel = e2;
        }


        // check for existing error
        if (cancel != null && cancel.responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
            cancel.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getUpdate exception:" + cancel.getMessage());
            throw new IOException(cancel.getMessage());
        }
        return updateElem;
    }

    public Integer createDummyQualification(Integer kostenstelleId, Integer merkmalId) throws Exception {
        Integer ergebnis = 0;

        String paramsString = "";

        paramsString += "?";
        paramsString += "DeviceID=" + HttpHelper.urlEncode("'" + deviceId + "'");
        paramsString += "&ID_Kostenstelle=" + String.valueOf(kostenstelleId);
        paramsString += "&ID_Merkmal=" + String.valueOf(merkmalId);


        HttpURLConnection httpCon = null;

        try {
            String urlString;
            urlString = baseUrl + "/CreateDummyFahrzeugGeraetQualifikation" + paramsString;
            httpCon = HttpHelper.openGet(urlString, deviceId);

            // read json result and extract content from it
            try {
                JSONObject result = HttpHelper.readJsonObject(httpCon);
                if (result != null) {
                    ergebnis = result.getJSONObject("d").getInt("CreateDummyFahrzeugGeraetQualifikation");
                }
            } catch (JSONException e1) {
                Log.e("bau-mobil", logPrefix + "JSON Exception UpdateKostenstelle :" + e1.getMessage());
            }
            HttpHelper.disconnectQuietly(httpCon);
        } catch (Exception e2) {
            e2.printStackTrace();
            // check for existing error
            Log.e("bau-mobil", logPrefix + "IOException UpdateKostenstelle Status exception:" + e2.getMessage());
            throw new Exception(e2.getMessage());
        }

        return ergebnis;
    }

    public ArrayList<ToggleInfo> getDokumentationsBereiche(Date updateDate) throws IOException, JSONException {

        ArrayList<ToggleInfo> elements = new ArrayList<ToggleInfo>();

        StringBuilder paramsString = new StringBuilder();

        paramsString.append("?");
        if (updateDate != null) {
            paramsString.append("$filter=");
            paramsString.append(HttpHelper.urlEncode("Datum_A" + " ge " + HttpHelper.formatDate(updateDate)));
        } else {
            paramsString.append("$filter=");
            paramsString.append(HttpHelper.urlEncode("Aktiv" + " eq true"));
        }


        StringBuilder urlString;

        if (AppState.settings().getServerVersion().compareTo("1.8.104") >= 0) {
            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/getDokumentationsBereich");
            urlString.append("?");
            urlString.append(HttpHelper.languageQuery());

            if (updateDate != null) {
                urlString.append("&datum=");
                urlString.append(HttpHelper.encodedDate(updateDate));

            }

        } else {
            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/DokumentationsBereich");
            urlString.append(paramsString);
        }

        HttpURLConnection dataConnection = null;
        try {
            dataConnection = HttpHelper.openGet(urlString.toString(), this.deviceId);


            JSONArray result = HttpHelper.readResultsArray(dataConnection);
            // extract content from it
            try {
                for (int i = 0; i <= result.length() - 1; i++) {
                    ToggleInfo matchElem = new ToggleInfo();
                    JSONObject elementObj = result.getJSONObject(i);

                    matchElem.count = elementObj.getInt("ID");
                    matchElem.label = elementObj.getString("Bezeichnung");
                    matchElem.enabled = elementObj.getBoolean("Aktiv");

                    elements.add(matchElem);

                    while (elementObj.keys().hasNext()) {
                        elementObj.remove(elementObj.keys().next().toString());
                    }
                }
            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", logPrefix + "JSON Exception getDokumentationsBereiche:" + e1.getMessage());
            }
            HttpHelper.disconnectQuietly(dataConnection);

        } catch (WCFioException e2) {
            if (e2.responseCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException getDokumentationsBereiche ex:" + e2.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e2.getMessage() + e2.getMessage());
            }
        }

        return elements;
    }

    ArrayList<String> getUpdateTables(Date updateDate, int tableGroup, int erfasserId) throws IOException
    {
        StringBuilder paramsString = new StringBuilder();
        paramsString.append("?");

        paramsString.append("timestamp=");
        paramsString.append(HttpHelper.urlEncode("'" + AppUtils.formatDateTime(updateDate) + "'"));

        paramsString.append("&tablegroup=");
        paramsString.append(HttpHelper.urlEncode(String.valueOf (tableGroup)));

        paramsString.append("&erfasserid=");
        paramsString.append(String.valueOf(erfasserId));


        ArrayList<String> tables = new ArrayList<String>();

        if (updateDate == null) return tables;

        HttpURLConnection dataConnection = null;
        try {
            String urlString = baseUrl + "/getUpdateTablesList" + paramsString.toString();

            dataConnection = HttpHelper.openGet(urlString, this.deviceId);

            try {
                JSONArray tablesResult = HttpHelper.readResultsArray(dataConnection);

                for (int i = 0; i <= tablesResult.length() - 1; i++) {
                    tables.add(tablesResult.getString(i));
                }
            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getUpdateTables :" + e1.getMessage());
            }
            HttpHelper.disconnectQuietly(dataConnection);

        } catch (WCFioException e2) {
            if (e2.responseCode != 404) {
                // check for existing error
                e2.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getUpdateTables exception:" + e2.getMessage());
                throw new IOException(e2.getMessage());
            }
        }

        return tables;
    }

    public ContainerSummary getDeviceInfo(String userName, String userInfo) throws IOException {
        WCFioException cancel = null;

        HttpURLConnection httpCon = null;
        StringBuilder paramsString = new StringBuilder();
        paramsString.append("?");
        paramsString.append("ID=");

        // add id
        paramsString.append(HttpHelper.urlEncode(String.format("'%s'", this.deviceId)));

        paramsString.append("&Softwareversion=");
        // add software version
        String version = "0";

        PackageInfo infos = null;
        try {
            infos = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = infos.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        paramsString.append(HttpHelper.urlEncode(String.format("'%s'", version)));

        if (userName != null) {
            userName.replace("'", "");

            paramsString.append(String.format("&UserName="));
            paramsString.append(HttpHelper.urlEncode(String.format("'%s'", sanitize(userName))));
        }
        if (userInfo != null) {
            userInfo.replace("'", "");

            paramsString.append(String.format("&UserInfo="));
            paramsString.append(HttpHelper.urlEncode(String.format("'%s'", sanitize(userInfo))));
        }

        ContainerSummary containerSummary = null;
        try {
            String urlString = baseUrl + "/getDeviceInfo" + paramsString.toString();
            httpCon = HttpHelper.openGet(urlString, this.deviceId);

            String jsonString = HttpHelper.readResponseBody(httpCon);

            // read json result
            JSONObject result;
            try {
                result = new JSONObject(jsonString);

                JSONObject resultObj = result.getJSONObject("d");
                if (jsonString.contains("bauMobilModel.DeviceInfo")) {
                    resultObj = resultObj.getJSONObject("getDeviceInfo");
                }


                containerSummary = new ContainerSummary();

                containerSummary.erfasserId = resultObj.getInt("ID_PersonalNr_Erfasser");

                containerSummary.locked = resultObj.getBoolean("Gesperrt");
                containerSummary.priceDisplayLv = resultObj.getBoolean("PreisanzeigeLV");
                containerSummary.planningLicense = resultObj.getBoolean("Planung_Lizenz");
                containerSummary.deviceId = resultObj.getString("Device_ID");
                containerSummary.deviceKey = resultObj.getString("Device_Key");

                String updateDateS = resultObj.getString("Datum_Uebertragung");
                containerSummary.transferDate = parseMsDateAdjusted(updateDateS);

                if (resultObj.has("DeviceGruppenID")) {
                    try {
                        containerSummary.deviceGroupId = resultObj.getInt("DeviceGruppenID");
                    } catch (Exception e) {
                        Log.d("bau-mobil", logPrefix + "DeviceGruppenID :" + e.getMessage() );
                    }
                }

                if (resultObj.has("MultiLV")) {
                    try {
                        containerSummary.multiLv = resultObj.getBoolean("MultiLV");

                    } catch (Exception e) {
                        Log.d("bau-mobil", logPrefix + "MultiLV :" + e.getMessage() );
                    }
                }

                if (resultObj.has("CanSignPdf")) {
                    containerSummary.canSignPdf = resultObj.getBoolean("CanSignPdf");
                    AppState.settings().setCanSignPdf(containerSummary.canSignPdf);
                }

                if (resultObj.has("BookContainer")) {
                    containerSummary.bookContainer = resultObj.getBoolean("BookContainer");
                    AppState.settings().setBookContainer(containerSummary.bookContainer);
                }

                if (resultObj.has("DeleteCMD") && !resultObj.isNull("DeleteCMD")) {
                    AppState.settings().setDeleteCmd(resultObj.getString("DeleteCMD"));
                }

                if (resultObj.has("CanWriteContainer")) {
                    AppState.settings().setCanWriteContainer(resultObj.getBoolean("CanWriteContainer"));
                }

                if (resultObj.has("CanWriteGeraeteStamm")) {
                    AppState.settings().setCanWriteGeraeteStamm(resultObj.getBoolean("CanWriteGeraeteStamm"));
                }

                if (resultObj.has("CanWriteQualification")) {
                    AppState.settings().setCanWriteQualification(resultObj.getBoolean("CanWriteQualification"));
                }

                if (resultObj.has("CanWriteMerkmal")) {
                     AppState.settings().setCanWriteMerkmal(resultObj.getBoolean("CanWriteMerkmal"));
                }

                if (resultObj.has("MerkmalPermissionLevel")) {
                    AppState.settings().setMerkmalPermissionLevel(resultObj.getInt("MerkmalPermissionLevel"));
                }
                if (resultObj.has("QualificationPermissionLevel")) {
                    AppState.settings().setQualificationPermissionLevel(resultObj.getInt("QualificationPermissionLevel"));
                }

            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getEndGeraet :" + e1.getMessage());
            }
            HttpHelper.disconnectQuietly(httpCon);

        } catch (WCFioException e2) {
            cancel = e2;
        }


        // check for existing error
        if (cancel != null && cancel.responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
            cancel.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getEndGeraet exception:" + cancel.getMessage());
            throw new IOException(cancel.getMessage());
        }
        return containerSummary;
    }

    public String getServiceUrl() {
        return baseUrl;
    }

    public PhotoDocumentation parseFotodokumentation(JSONObject elementObj) {
		PhotoDocumentation newElem = null;

        try {
            if (elementObj.has("ID")) {
                int serverId = elementObj.getInt("ID");
                int erfasserId = elementObj.getInt("ID_PersonalNr_Erfasser");

                Date changeDate;
                if (elementObj.has("Datum_Aenderung")) {
                    changeDate = parseMsDate(elementObj.getString("Datum_Aenderung"));
                } else {
                    changeDate = null;
                }

                if (serverId == 7477) {
                    Log.d("bau-mobil", logPrefix + " found");
                }

                // local copy of this documentation, id 0 if not stored yet
                DateEntry localEntry = AppState.database().findPhotoDocumentation(serverId);
                int localId = localEntry.id;

                // only new or changed documentations are parsed
                if (localId == 0 || changeDate != null && localId > 0 && localEntry.date.compareTo(changeDate) != 0) {
                    newElem = new PhotoDocumentation(localEntry.id);
                    if (newElem.id <= 0) {
                        newElem.state = 10;
                    }

                    if (elementObj.has("ErfassungDatum")) {
                        newElem.captureDate = parseMsDate(elementObj.getString("ErfassungDatum"));
                    }
                    if (elementObj.has("ID_Bereich")) {
                        newElem.areaId = elementObj.getInt("ID_Bereich");
                    }
                    if (elementObj.has("Datum_Aenderung")) {
                        newElem.changeDate = parseMsDate(elementObj.getString("Datum_Aenderung"));
                    }
                    if (elementObj.has("Beschreibung") && !elementObj.isNull("Beschreibung")) {
                        newElem.description = elementObj.getString("Beschreibung");
                    }
                    if (elementObj.has("ID_Kostenstelle")) {
                        newElem.costCenterId = elementObj.getInt("ID_Kostenstelle");
                    }

                    newElem.serverId = serverId;
                    newElem.erfasserId = erfasserId;
                    newElem.photos = loadMiniThumbnails(serverId);
                    newElem.updateState(10);
                }
            }
        } catch (JSONException ex) {
            Log.e("bau-mobil", logPrefix + ex.toString());
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getFotodokumentationenFotos Status exception:" + e2.getMessage());
        }
		return newElem;
	}


    public ArrayList<BadgeInfo> getFahrzeugArten(Date updateDate) throws IOException, JSONException {

        ArrayList<BadgeInfo> elements = new ArrayList<BadgeInfo>();

        StringBuilder urlString;

        if (AppState.settings().getServerVersion().compareTo("1.8.104") >= 0) {
            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/getFahrzeugArten");
            urlString.append("?");
            urlString.append("lng=");
            urlString.append("'" + AppState.settings().getLanguage() + "'");

            if (updateDate != null) {
                urlString.append( "&datum=");
                urlString.append(HttpHelper.formatDate(updateDate));
            }
        } else {
            StringBuilder paramsString = new StringBuilder();
            paramsString.append("?");

            if (updateDate != null) {
                paramsString.append("$filter=");
                paramsString.append(HttpHelper.urlEncode("ADatum_B" + " ge "));
                paramsString.append(HttpHelper.formatDate(updateDate));
            } else {
                paramsString.append("$filter=");
                paramsString.append(HttpHelper.urlEncode("Aktiv" + " eq true"));
            }

            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/FahrzeugArten");
            urlString.append(paramsString);
        }

        HttpURLConnection dataConnection = null;
        try {
            dataConnection = HttpHelper.openGet(urlString.toString(), deviceId);


            JSONArray result = HttpHelper.readResultsArray(dataConnection);
            // extract content from it
            try {
                for (int i = 0; i <= result.length() - 1; i++) {
                    BadgeInfo matchElem = new BadgeInfo();


                    JSONObject elementObj = result.getJSONObject(i);

                    matchElem.count = elementObj.getInt("ID");
                    matchElem.label = elementObj.getString("Bezeichnung");
                    matchElem.enabled = elementObj.getBoolean("Aktiv");

                    elements.add(matchElem);

                    while (elementObj.keys().hasNext()) {
                        elementObj.remove(elementObj.keys().next().toString());
                    }
                }
            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getFahrzeugarten:" + e1.getMessage());
            }
            HttpHelper.disconnectQuietly(dataConnection);

        } catch (WCFioException e2) {
            if (e2.responseCode != 404) {
                // check for exception
                Log.e("bau-mobil", logPrefix + "IOException getFahrzeugarten ex:" + e2.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e2.getMessage() + e2.getMessage());
            }
        }

        return elements;
    }

    ArrayList<Option> getWetterBedingungen() throws IOException, JSONException {

        ArrayList<Option> elements = new ArrayList<Option>();

        StringBuilder urlString;

        if (AppState.settings().getServerVersion().compareTo("1.8.104") >= 0) {
            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/getWetterAuswahl");

            urlString.append("?");
            urlString.append(HttpHelper.languageQuery());

        } else {
            StringBuilder paramsString = new StringBuilder();
            paramsString.append("?");

            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/WetterAuswahl");
            urlString.append(paramsString);
        }


        HttpURLConnection dataConnection = null;
        try {
            dataConnection = HttpHelper.openGet(urlString.toString(), deviceId);


            JSONArray result = HttpHelper.readResultsArray(dataConnection);
            // extract content from it
            try {
                for (int i = 0; i <= result.length() - 1; i++) {

                    JSONObject elementObj = result.getJSONObject(i);
                    Option matchElem = new Option(elementObj.getInt("ID_Schluessel_Wert"),
                            elementObj.getString("Schluessel_Text"),
                            elementObj.getBoolean("Aktiv"),
                            elementObj.getString("WetterKey"));

                    elements.add(matchElem);

                    while (elementObj.keys().hasNext()) {
                        elementObj.remove(elementObj.keys().next().toString());
                    }
                }
            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getWetterBedingungen:" + e1.getMessage());
            }
            HttpHelper.disconnectQuietly(dataConnection);

        } catch (WCFioException e2) {
            if (e2.responseCode != 404) {
                // check for exception
                Log.e("bau-mobil", logPrefix + "IOException getWetterBedingungen ex:" + e2.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e2.getMessage());
            }
        }

        return elements;
    }
}
