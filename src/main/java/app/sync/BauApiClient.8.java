package app.sync;

import android.content.Context;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.UUID;

import app.model.ValueList;
import app.model2.ProjectRef;
import state.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BauApiClient {
    private static final String LOG_TAG = "bau-mobil";

    private Context context;
    private String baseUrl;
    private String deviceId;
    private String authToken;
    private final String logPrefix;

    public int countBestellungen(Date date, int mobilekey) throws IOException {

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("?");

        if (date != null) {
            queryBuilder.append("$filter=");
            String filterQuery = "Datum_Aenderung ge " + HttpUtils.formatDateTimeUtc(date) + " and ID_PersonalNr_Erfasser eq "+String.valueOf(mobilekey);
            queryBuilder.append(HttpUtils.urlEncode(filterQuery));
        } else {
            queryBuilder.append("$filter=");

            String filterQuery = "ID_PersonalNr_Erfasser eq "+String.valueOf(mobilekey);
            queryBuilder.append(HttpUtils.urlEncode(filterQuery));
        }

        try {
            String fullQuery = this.baseUrl + "/Bestellung" + queryBuilder;
            HttpURLConnection conn = HttpUtils.openGet(fullQuery, deviceId);
            int lastStatusCode =0;
            try {
                JSONArray arr = HttpUtils.readResultsArray(conn);

                for (int i = 0; i <=arr.length()-1; i++) {
                    if (arr.isNull(i)) {
                        return 0;
                    } else {
                        lastStatusCode++;
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, logPrefix + "JSON Exception getBestellungStatus :" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
            return lastStatusCode;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, logPrefix + "IOException getBestellung Status exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
    }

    public UUID getTransferGuidByBarcode(String barcode) throws IOException {
        UUID guid = null;
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("?");

        queryBuilder.append("Barcode="+ HttpUtils.urlEncode("'" + barcode + "'"));

        try {
            String fullQuery = this.baseUrl + "/getTransferGuid" + queryBuilder;

            HttpURLConnection conn = HttpUtils.openGet(fullQuery, deviceId);

            try {
                JSONObject ex = HttpUtils.readJsonObject(conn);
                if (ex != null) {
                    guid= UUID.fromString(ex.getJSONObject("d").get("getTransferGuid").toString());
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, logPrefix + "JSON Exception getTransferGuid :" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
            return guid;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, logPrefix + "IOException getTransferGuid Status exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
    }

    public ValueList<ProjectRef> getContainerDevices(Object filterval) throws IOException, JSONException {

        ValueList<ProjectRef> geraeteList = new ValueList<>(null);
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("?");
        StringBuilder fullQuery = null;

        if (filterval != null && filterval instanceof Integer) {
            queryBuilder.append("KostenstelleID=" + ((Integer) filterval).intValue());
            fullQuery = new StringBuilder(this.baseUrl + "/getContainerGeraete" + queryBuilder);
        } else {

            fullQuery = new StringBuilder(this.baseUrl + "/getChangedContainerGeraete");
            if (filterval != null && filterval instanceof Date) {
                queryBuilder.append("timestamp=" + HttpUtils.urlEncode("'" + AppUtils.formatDateTime((Date) filterval) + "'"));
                fullQuery.append(queryBuilder);
            }

        }
        try {
            Log.d(LOG_TAG,logPrefix +"getContainerGeraete fullQuery:"+fullQuery.toString());
            HttpURLConnection conn = HttpUtils.openGetWithHeaders(fullQuery.toString(), 90, this.deviceId, true);

            JSONArray arr = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <=arr.length()-1; i++) {
                    JSONObject kst = arr.getJSONObject(i);
                    ProjectRef p = new ProjectRef(kst.getInt("ID_ContainerKostenstelle"),kst.getInt("ID_Kostenstelle"),kst.getString("Bezeichnung"),kst.getString("Kostenstellen_Art"),kst.getInt("Mode"),kst.getBoolean("Mobilerfassbar"),kst.getBoolean("Aktiv"));
                    geraeteList.add(p);

                    // memory cleanup
                    while (kst.keys().hasNext()) {
                        kst.remove((String) kst.keys().next());
                    }
                }
            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e(LOG_TAG, logPrefix + "JSON Exception getContainerGeraete:" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
            return geraeteList;
        } catch (WCFioException e) {
            if (e.statusCode != 404) {
                Log.e(LOG_TAG, logPrefix + "IOException getContainerGeraete ex:" + e.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error)+e.getMessage() + e.getMessage());
            }
            return geraeteList;
        }
    }

    public UUID fetchTransferGuidByBelegnummer(int belegnummer) throws IOException {
        UUID guid = null;

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("?");

        queryBuilder.append("Belegnummer=" +belegnummer);

        try {
            String fullQuery = this.baseUrl + "/getTransferGuidByBelegnummer" + queryBuilder;
            HttpURLConnection conn = HttpUtils.openGet(fullQuery, deviceId);

            try {
                JSONObject ex = HttpUtils.readJsonObject(conn);
                if (ex != null) {
                    guid= UUID.fromString(ex.getJSONObject("d").get("getTransferGuidByBelegnummer").toString());

                }

            } catch (JSONException e) {
                Log.e(LOG_TAG, logPrefix + "JSON Exception getTransferGuidByBelegnummer :" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
            return guid;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, logPrefix + "IOException getTransferGuidByBelegnummer Status exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
    }


    boolean loadDeviceConfig(Date lastUpdateDate, int mobilekey) throws IOException, JSONException {

        boolean result = false;

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("(");
        queryBuilder.append(String.valueOf(mobilekey));
        queryBuilder.append(")");

        queryBuilder.append("?");

        if (lastUpdateDate != null) {
            queryBuilder.append("$filter=");
            String filterQuery = "Datum_Aenderung ge " + HttpUtils.formatDate(lastUpdateDate) + " and Gesperrt eq false";
            queryBuilder.append(HttpUtils.urlEncode(filterQuery));
        } else {
            queryBuilder.append("$filter=");
            queryBuilder.append(HttpUtils.urlEncode("Gesperrt eq false"));
        }

        try {
            String fullQuery = this.baseUrl + "/Endgeraet_Gruppe" + queryBuilder;
            HttpURLConnection conn = HttpUtils.openGet(fullQuery, deviceId);
            JSONObject s = HttpUtils.readJsonObject(conn);
            try {
                if (!s.has("d")) {
                    System.gc();
                    HttpUtils.disconnectQuietly(conn);
                    return result;
                }
                JSONObject dataobject = s.getJSONObject("d");
                AppState.config().setJpgCompression(dataobject.getInt("JPGCompression"));
                AppState.config().setMaxPhotoSize(dataobject.getInt("MaxPhotoSize"));
                AppState.config().setMaxFotoUploadMonth(dataobject.getInt("MaxFotoUploadMonth"));
                String jfile = dataobject.getString("MenueButtons");

                AppState.config().setMenueButtons(jfile);
                AppState.config().setMore10Less12Txt(dataobject.getString("More10Less12Txt"));
                AppState.config().setRest11HoursTxt(dataobject.getString("Rest11HoursTxt"));
                AppState.config().setMore12HoursTxt(dataobject.getString("More12HoursTxt"));
                AppState.config().setBasKolonnenerfassung(dataobject.getBoolean("BASKolonnenerfassung"));
                boolean pflicht = dataobject.getBoolean("BASPflichterfassung");
                if ( !AppState.config().isBasPflichterfassung() ) {
                    AppState.config().setBasPflichtAb(new Date());
                }
                AppState.config().setBasPflichterfassung(pflicht);


                AppState.config().setKennzeichenArbeitsZeit(dataobject.getBoolean("KennzeichenArbeitsZeit"));
                if ((dataobject.has("GeraeteErfassungsart"))  && (!dataobject.isNull("GeraeteErfassungsart")) ) {
                    AppState.config().setGeraeteErfassungsart(dataobject.getInt("GeraeteErfassungsart"));
                }

                if ((dataobject.has("PauseMultiblock"))  && (!dataobject.isNull("PauseMultiblock")) ) {
                    AppState.config().setPauseMultiblock(dataobject.getBoolean("PauseMultiblock"));
                }

                if ((dataobject.has("BASPflichtAb"))  && (!dataobject.isNull("BASPflichtAb")) ) {
                    AppState.config().setBasPflichtAb(parseMsDate(dataobject.getString("BASPflichtAb")));
                }


                if ((dataobject.has("StundenerfassungAufKEPBasis"))  && (!dataobject.isNull("StundenerfassungAufKEPBasis")) ) {
                    AppState.config().setStundenerfassungAufKepBasis(dataobject.getBoolean("StundenerfassungAufKEPBasis"));
                }

                if ((dataobject.has("Fahrzeiterfassung")) && (!dataobject.isNull("Fahrzeiterfassung"))) {
                    AppState.config().setFahrzeitenErfassung( !dataobject.getBoolean("Fahrzeiterfassung"));
                }

                if ((dataobject.has("FahrzeitenErfassung")) && (!dataobject.isNull("FahrzeitenErfassung"))) {
                    AppState.config().setFahrzeitenErfassung( dataobject.getBoolean("FahrzeitenErfassung"));
                }
                if ((dataobject.has("MinTrackingtime"))  && (!dataobject.isNull("MinTrackingtime")) )  {
                    AppState.config().setMinTrackingTime((int)((dataobject.getInt("MinTrackingtime"))*1000));
                }

                if ((dataobject.has("MinDistance"))  && (!dataobject.isNull("MinDistance")) ) {
                    AppState.config().setMinDistance(dataobject.getInt("MinDistance"));
                }

                if ((dataobject.has("TrackingProvider"))  && (!dataobject.isNull("TrackingProvider")) )  {
                    AppState.config().setTrackingProvider(dataobject.getInt("TrackingProvider"));
                }

                if (dataobject.has("Accuracy")  && (!dataobject.isNull("Accuracy")) ) {
                    AppState.config().setAccuracy(dataobject.getInt("Accuracy"));
                }

                if ((dataobject.has("UseGeofence"))  && (!dataobject.isNull("UseGeofence")) )  {
                    AppState.config().setUseGeofence(dataobject.getBoolean("UseGeofence"));
                }

                if (dataobject.has("LvShowSum")) {
                    AppState.config().setLvShowSum(dataobject.getBoolean("LvShowSum"));
                }

                if (dataobject.has("ResendDataForDays")) {
                    AppState.config().setResendDataForDays(dataobject.getInt("ResendDataForDays"));
                }

                if (dataobject.has("Auftragbezogen")) {
                    if (AppState.dataStore().hasUnsentData() && (AppState.config().isAuftragbezogen() != dataobject.getBoolean("Auftragbezogen"))) {
                        Log.e(LOG_TAG, logPrefix + "Have To Syncdata first! before Update DeviceConfig");
                        return false;
                    }
                    AppState.config().setAuftragbezogen(dataobject.getBoolean("Auftragbezogen"));
                }

                if (dataobject.has("LueckenlosErfassen")) {
                    AppState.config().setLueckenlosErfassen(dataobject.getBoolean("LueckenlosErfassen"));
                }

                if (dataobject.has("ShopUrl")) {
                    AppState.config().setShopUrl(dataobject.getString("ShopUrl"));
                }

                if ((dataobject.has("ShowDaysPast")) && (!dataobject.isNull("ShowDaysPast")) ) {
                    AppState.config().setShowDaysPast(dataobject.getInt("ShowDaysPast"));
                }

                if ((dataobject.has("ShowDaysFuture")) && (!dataobject.isNull("ShowDaysFuture"))) {
                    AppState.config().setShowDaysFuture(dataobject.getInt("ShowDaysFuture"));
                }

                if ((dataobject.has("AllowSendFutureData")) && (!dataobject.isNull("AllowSendFutureData"))) {
                    AppState.config().setAllowSendFutureData(dataobject.getBoolean("AllowSendFutureData"));
                }
                if ((dataobject.has("ZulagenErfassungOhneStunden")) && (!dataobject.isNull("ZulagenErfassungOhneStunden"))) {
                    AppState.config().setZulagenErfassungOhneStunden(dataobject.getBoolean("ZulagenErfassungOhneStunden"));
                }
                if ((dataobject.has("AllowShopPreise")) && (!dataobject.isNull("AllowShopPreise"))) {
                    AppState.config().setAllowShopPreise(dataobject.getBoolean("AllowShopPreise"));
                }
                if ((dataobject.has("AllowShopAllKostenstellen")) && (!dataobject.isNull("AllowShopAllKostenstellen"))) {
                    AppState.config().setAllowShopAllKostenstellen(dataobject.getBoolean("AllowShopAllKostenstellen"));
                }

                if ((dataobject.has("MaximalStundenProTag")) && (!dataobject.isNull("MaximalStundenProTag"))) {
                    AppState.config().setMaximalStundenProTag(dataobject.getDouble("MaximalStundenProTag"));
                }

                if ((dataobject.has("MaxStundenFilter")) && (!dataobject.isNull("MaxStundenFilter"))) {
                    AppState.config().setMaxStundenFilter(dataobject.getString("MaxStundenFilter"));
                }

                if ((dataobject.has("AnmeldungNutzen")) && (!dataobject.isNull("AnmeldungNutzen"))) {
                    AppState.config().setAnmeldungNutzen(dataobject.getBoolean("AnmeldungNutzen"));
                }
                if ((dataobject.has("MaxStundenFilter")) && (!dataobject.isNull("MaxStundenFilter"))) {
                    AppState.dataStore().applyMaxStundenFilter(dataobject.getString("MaxStundenFilter"));
                }

                if ((dataobject.has("GeraeteTermineForAllBauvorhaben")) && (!dataobject.isNull("GeraeteTermineForAllBauvorhaben"))) {
                    AppState.config().setGeraeteTermineForAllBauvorhaben(dataobject.getBoolean("GeraeteTermineForAllBauvorhaben"));
                }

                if ((dataobject.has("GeraeteStandorteForAllBauvorhaben")) && (!dataobject.isNull("GeraeteStandorteForAllBauvorhaben"))) {
                    AppState.config().setGeraeteStandorteForAllBauvorhaben(dataobject.getBoolean("GeraeteStandorteForAllBauvorhaben"));
                }

                if ((dataobject.has("MitarbeiterQualificationNeedsScan")) && (!dataobject.isNull("MitarbeiterQualificationNeedsScan"))) {
                    AppState.config().setMitarbeiterQualificationNeedsScan(dataobject.getBoolean("MitarbeiterQualificationNeedsScan"));
                }

                if ((dataobject.has("QualificationPermissionLevel")) && (!dataobject.isNull("QualificationPermissionLevel"))) {
                    AppState.config().setQualificationPermissionLevel(dataobject.getInt("QualificationPermissionLevel"));
                }

                result = AppState.config().save();
                System.gc();
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d") {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e(LOG_TAG, logPrefix + "JSON Exception getGeraeteList :" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(conn);
            return result;
        } catch (WCFioException ex) {
            if (ex.statusCode != 404) {
                Log.e(LOG_TAG, logPrefix + "IOException getDeviceConfigt exception:" + ex.getMessage());
                throw new IOException(ex.getMessage());
            }
            return result;
        }
    }
}
