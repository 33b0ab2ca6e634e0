package app.sync;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.wcfclient.WCFioException;

import state.AppState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.model.ValueList;

import app.model2.DeviceStatus;
import app.model2.GeraeteMeldung;
import app.model2.GeraeteTelematik;
import app.model2.Marker;
import app.model2.Order;
import app.model2.OrderRecord;
import entities.PhotoDocumentation;
import app.model2.PhotoRecord;
import app.model2.Project;
import app.model2.LocationEntry;
import app.model2.TimeEntry2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BauApiClient {

    private Context context;
    private String baseUrl;
    private final String logPrefix;
    private String deviceId;
    private String authToken;

    /**
     * Sends an order (Bestellung) to the server
     *
     * @param order order to send
     * @return true if the server created the order or already has it
     */
    public boolean sendOrder(
            OrderRecord order) {

        boolean sent = false;
        int status;
        try {
            String urlString = this.baseUrl + "/Bestellung";

            // Conexion
            HttpURLConnection conn = HttpUtils.openPost(urlString, deviceId);
            // Envío del pedido
            status = HttpUtils.postJsonObject(conn, JsonPayloadBuilder.buildBestellungObject(order, baseUrl));

            if (status != HttpURLConnection.HTTP_CREATED) {
                String str = HttpUtils.readErrorBody(status, conn.getErrorStream());
                Log.e("bau-mobil", logPrefix + "Send Bestellung:" + str);
                // A primary key violation means the order is already on the server
                if (status == 500) {
                    if (str.contains("PK_tbl_Bestellung")) sent = true;
                }
            }
        } catch (Exception exception) {
            Log.e("bau-mobil", logPrefix + "Send Bestellung :" + exception.getMessage());
            return false;
        }

        if (status == HttpURLConnection.HTTP_CREATED) {
            sent = true;
        }

        return sent;

    }


    /**
     * Obtiene las fotos de una documentación con sus miniaturas
     */
    public ValueList<PhotoRecord> loadMiniThumbnails(
            int sessionId) throws IOException {

        ValueList<PhotoRecord> fotoList = new ValueList<>(null);

        StringBuilder params = new StringBuilder("?");

        // ID mediante el cual las fotos pueden ser referenciadas al servidor
        params.append("FotoDokumentID=" + String.valueOf(sessionId));
        params.append("&ThumbnailSize=" + String.valueOf(AppState.thumbnailSize));

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inMutable = true;
        HttpURLConnection urlConnection = null;
        try {
            int fotoId = 0;
            String url = baseUrl + "/getFotoWithMiniThumb" + params;
            urlConnection = HttpUtils.openGet(url, deviceId);

            try {
                JSONArray jsonArray = HttpUtils.readResultsArray(urlConnection);
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    try {
                        fotoId = 0;
                        JSONObject foto = jsonArray.getJSONObject(i);
                        if (foto == null) continue;

                        fotoId = foto.getInt("FotoId");
                        PhotoRecord fotoRecord = AppState.database().getPhotoRecord(fotoId);
                        if (fotoRecord.plate == null || fotoRecord.plate.isEmpty()) fotoRecord.plate = "SERVER";
                        fotoRecord.quality = foto.getInt("FotoId");

                        if (!foto.isNull("DateTaken")) {
                            fotoRecord.startDate = parseMsDate(foto.getString("DateTaken"));
                        }
                        fotoRecord.endDate = parseMsDate(foto.getString("DateAdded"));

                        if (!foto.isNull("Orientation")) {
                            fotoRecord.status = foto.getInt("Orientation");
                        }

                        if (!foto.isNull("Latitude")) {
                            fotoRecord.latitude = foto.getDouble("Latitude");
                        }
                        if (!foto.isNull("Longitude")) {
                            fotoRecord.longitude = foto.getDouble("Longitude");
                        }

                        if (!foto.isNull("FileSize")) {
                            fotoRecord.rows = foto.getInt("FileSize");
                        }
                        fotoRecord.width = foto.getInt("ThumbnailWidth");
                        fotoRecord.height = foto.getInt("ThumbnailHight");

                        String base64String = foto.getString("Thumbnail");
                        byte[] decodeBase64 = Base64.decode(base64String, Base64.DEFAULT);
                        fotoRecord.imageData = decodeBase64;

                        fotoRecord.userId = 1;
                        fotoList.add(fotoRecord);

                    } catch (Exception e) {
                        Log.e("bau-mobil", logPrefix + "getFotosWithMiniTumb :" + String.valueOf(fotoId));
                    }
                }

            } catch (JSONException e) {
                Log.e("bau-mobil", logPrefix + "JSON Exception getFotodokumentationenFotos :" + e.getMessage());
            }

            HttpUtils.disconnectQuietly(urlConnection);
            return fotoList;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getFotodokumentationenFotos Status exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
    }


    /**
     * Download foto documentations from web service/API based on filter params
     *
     * @param dateFrom         start of the capture date range
     * @param dateTo           end of the capture date range
     * @param idCostcenter    may be null
     * @param blocks may be null
     * @return documentations that contain at least one photo
     */
    public List<PhotoDocumentation> fetchFotodokumentationen(
            Date dateFrom,
            Date dateTo,
            Integer idCostcenter,
            ArrayList<Integer> blocks) throws IOException {

        List<PhotoDocumentation> dokuList = new ArrayList<>();

        StringBuilder filter = new StringBuilder();
        filter.append("?");
        filter.append("$filter=");
        filter.append(HttpUtils.urlEncode(("(ErfassungDatum ge " + HttpUtils.formatDate(dateFrom))));
        filter.append(HttpUtils.urlEncode((" and ErfassungDatum le " + HttpUtils.formatDate(dateTo) + ")")));

        if (blocks != null && !blocks.isEmpty()) {
            filter.append(" and (");
            StringBuilder s = new StringBuilder();
            for (int b : blocks) {
                if (s.length() > 0) s.append(" or ");
                s.append("ID_Bereich eq ").append(b);
            }
            filter.append(s);
            filter.append(" )");
        }

        if (idCostcenter != null && idCostcenter > 0) {
            filter.append(" and ");
            filter.append(("ID_Kostenstelle eq " + idCostcenter));
        }

        HttpURLConnection urlConnection = null;
        try {
            String url = baseUrl + "/Fotodokumentation" + filter;
            urlConnection = HttpUtils.openGet(url, deviceId);

            try {
                JSONArray jsonArray = HttpUtils.readResultsArray(urlConnection);
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    PhotoDocumentation doc = parseFotodokumentation(jsonArray.getJSONObject(i));
                    if (doc != null && doc.items.size() > 0) {
                        dokuList.add(doc);
                    }
                }

            } catch (JSONException e) {
                if (e.getMessage() == "No value for d")
                    throw new WCFioException(context.getString(R.string.error_Dataserver));

                Log.e("bau-mobil", logPrefix + "JSON Exception updateFotodokumentationen :" + e.getMessage());
            }

            HttpUtils.disconnectQuietly(urlConnection);
            return dokuList;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException updateFotodokumentationen exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
    }

    public boolean sendFotodokumentation(PhotoDocumentation doc
    ) {

        String id = doc.documentId > 0 ? "(" + doc.documentId + ")" : "";

        StringBuilder urlString = new StringBuilder();
        urlString.append(baseUrl);
        urlString.append("/Fotodokumentation");
        urlString.append(id);

        try {
            int status;

            // Build payload
            JSONStringer payload = JsonPayloadBuilder.buildFotodokumentationStringer(doc, baseUrl);

            // Connection
            HttpURLConnection conn;

            if (doc.documentId == 0) {
                // POST
                conn = HttpUtils.openPost(urlString.toString(), deviceId);
                status = HttpUtils.postStringer(conn, payload);
                if (status == HttpURLConnection.HTTP_CREATED) {
                    JSONObject result = HttpUtils.readJsonObject(conn);
                    // Obtenemos el id de la doku y lo asignamos al registro maestro
                    doc.documentId = result.getJSONObject("d").getInt("ID");
                    if (doc.documentId > 0) {
                        for (PhotoRecord foto : doc.items) {
                            foto.sessionId = doc.documentId;
                        }
                        doc.revision = 1;
                        return doc.submit(1);
                    }
                }
            } else {
                // PUT
                conn = HttpUtils.openPut(urlString.toString(), deviceId);
                status = HttpUtils.postStringer(conn, payload);
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NO_CONTENT) {
                    for (PhotoRecord foto : doc.items) {
                        if (foto.quality == 0) {
                            foto.sessionId = doc.documentId;
                        }
                    }
                    doc.revision = 1;
                    return doc.submit(1);
                } else {
                    String content = HttpUtils.readErrorResponse(status, conn);
                    Log.e("bau-mobil", logPrefix + "SendFotoDokumentation :" + content);

                    // Not found on the server: reset the ID
                    if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                        doc.documentId = 0;

                        return doc.submit(1);
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("bau-mobil", logPrefix + "SendFotoDokumentation :" + exception.getMessage());
        }

        return false;
    }

    /**
     * Loading the last device locations of a cost center via REST service
     *
     * @return list of DeviceStatus
     */
    public ArrayList<DeviceStatus> fetchGeraeteStandorte(Integer value) throws IOException {
        StringBuilder params = new StringBuilder("?");

        params.append("ID_Kostenstelle=" + value + "&MaxAmount=6");

        ArrayList<DeviceStatus> items = new ArrayList<DeviceStatus>();

        HttpURLConnection urlConnection = null;
        try {
            String url = baseUrl + "/GetGeraetStandorte" + params;
            urlConnection = HttpUtils.openGet(url, deviceId);

            try {
                JSONArray jsonArray = HttpUtils.readResultsArray(urlConnection);
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    DeviceStatus model = new DeviceStatus();

                    JSONObject obj2 = jsonArray.getJSONObject(i);
                    model.lastProjectId = obj2.getInt("LastBauvorhaben");
                    model.lastDate = parseMsDate(obj2.getString("LastDatum"));
                    model.lastRecorderId = obj2.getInt("LastErfasser");

                    items.add(model);

                    // remove all keys
                    while (obj2.keys().hasNext()) {
                        obj2.remove(obj2.keys().next().toString());
                    }
                }
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d")
                    throw new WCFioException(context.getString(R.string.error_Dataserver));

                Log.e("bau-mobil", logPrefix + "JSON Exception GetGeraetStandorte :" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(urlConnection);
            return items;

        } catch (IOException e) {
            Log.e("bau-mobil", logPrefix + "IOException GetGeraetStandorte exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
    }

    public UUID sendDeliveryUpdate(ActivitySavedConfiguration acc,
                                 String uuid) throws IOException   {

        StringBuilder params = new StringBuilder("?");
        params.append("UUID=");
        params.append(HttpUtils.urlEncode(("'" + acc.uuid.toString() + "'")));
        params.append("&ID_Erfasser=");
        params.append(String.valueOf(AppState.session().getUserId()));
        params.append("&ID_Kostenstelle=");
        params.append(String.valueOf(acc.currentBlock));
        params.append("&Infotext=");
        params.append(HttpUtils.urlEncode(("'" + acc.text + "'")));
        params.append("&Datumgeliefert=");
        params.append(HttpUtils.urlEncode(("'" + AppUtils.formatDateTime(acc.getDate()) + "'")));
        params.append("&TeillieferungUUID=");
        params.append(HttpUtils.urlEncode(("'" + uuid + "'")));
        params.append("&Erfassungsart=");
        params.append("4");


        HttpURLConnection urlConnection = null;
        try {
            UUID uuidResult = null;
            String url = baseUrl + "/UpdateTransferGeliefert" + params;
            urlConnection = HttpUtils.openGet(url, deviceId);

            try {
                JSONObject result = HttpUtils.readJsonObject(urlConnection);
                if (result != null)
                    uuidResult = UUID.fromString(result.getJSONObject("d").get("UpdateTransferGeliefert").toString());


            } catch (JSONException e) {
                Log.e("bau-mobil", logPrefix + "JSON Exception UpdateTransferGeliefert :" + e.getMessage());
            }

            HttpUtils.disconnectQuietly(urlConnection);
            return uuidResult;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException UpdateTransferGeliefert Status exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }
    }

    boolean sendGeraeteMeldung(GeraeteMeldung message) {
        String id = message.getId() > 0 ? "(" + String.valueOf(message.getId()) + ")" : "";
        message.sendDate = new Date();
        StringBuilder urlString = new StringBuilder();
        urlString.append(this.baseUrl + "/GeraeteMeldungen" + id);
        if (message.getDeviceId() <= 0) {
            return false;
        }
        boolean sent = false;
        int status = 0;
        try {
            JSONStringer payload = JsonPayloadBuilder.buildGeraeteMeldungenStringer(message, this.baseUrl);
            HttpURLConnection conn;
            if (message.getId() > 0) {
                conn = HttpUtils.openPut(urlString.toString(), deviceId);
            } else {
                conn = HttpUtils.openPost(urlString.toString(), deviceId);
            }
            status = HttpUtils.postStringer(conn, payload);
            if (status == HttpURLConnection.HTTP_CREATED) {
                JSONObject result = HttpUtils.readJsonObject(conn);
                message.setId(result.getJSONObject("d").getInt("ID_GeraeteMeldung"));
            }
        } catch (Exception exception) {
            Log.e("bau-mobil", logPrefix + "SendGeraeteMeldung :" + exception.getMessage());
            return false;
        }
        if ((status == HttpURLConnection.HTTP_CREATED) || (status == HttpURLConnection.HTTP_NO_CONTENT) || (status == HttpURLConnection.HTTP_NOT_FOUND)) {
            sent = true;
        }
        return sent;
    }


    /**
     * Download device telematik info via REST service
     *
     * @return telematik values, empty on error
     */
    public GeraeteTelematik fetchGeraeteTelematik(Long id,
                                                  Date timestamp) {
        StringBuilder params = new StringBuilder();
        params.append("?");
        params.append("GeraeteID=");
        params.append(String.valueOf(id));
        params.append("&timestamp=");
        params.append(HttpUtils.urlEncode(("'" + AppUtils.formatGermanDate(timestamp) + "'")));

        GeraeteTelematik telematik = new GeraeteTelematik();
        try {
            URLEncoder.encode(params.toString(), "UTF8");
            HttpURLConnection connection = HttpUtils.openGetWithHeaders(params.toString(), 3, deviceId, false);

            JSONObject jsonObject = HttpUtils.readJsonObject(connection);
            try {
                JSONObject obj1 = jsonObject.getJSONObject("d");
                JSONObject obj2 = obj1.getJSONObject("getGeraeteTelematik");

                if (!obj2.isNull("KmZaehlerLow")) telematik.kmCounterLow = obj2.getDouble("KmZaehlerLow");
                if (!obj2.isNull("KmZaehlerHigh")) telematik.kmCounterHigh = obj2.getDouble("KmZaehlerHigh");
                if (!obj2.isNull("StdZaehlerLow")) telematik.hourCounterLow = obj2.getDouble("StdZaehlerLow");
                if (!obj2.isNull("StdZaehlerHigh")) telematik.hourCounterHigh = obj2.getDouble("StdZaehlerHigh");
                if (!obj2.isNull("FullPercent")) telematik.fullPercent = obj2.getDouble("FullPercent");
                if (!obj2.isNull("RuntimeHours")) telematik.runtimeHours = obj2.getDouble("RuntimeHours");

                telematik.dateTimeLow = parseMsDate(obj2.getString("DateTimeLow"));
                telematik.dateTimeHigh = parseMsDate(obj2.getString("DateTimeHigh"));

                // remove all keys
                while (obj1.keys().hasNext()) {
                    obj1.remove(obj1.keys().next().toString());
                }
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d")
                    throw new WCFioException(context.getString(R.string.error_Dataserver));

                Log.e("bau-mobil", logPrefix + "JSON Exception getGeraetTelematik :" + e.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getGeraetTelematik exception:" + e.getMessage());
        }

        return telematik;
    }

    public boolean sendGeraeteTransfer(Order transfer) {
        transfer.transferDate = new Date();

        StringBuilder urlString = new StringBuilder();
        urlString.append(this.baseUrl + "/Geraete_Transfer");
        if (transfer.getItemCount() <= 0) {
            return false;
        }
        boolean sent = false;
        int status = 0;
        try {
            JSONStringer localJSONStringer = JsonPayloadBuilder.buildGeraeteTransferStringer(transfer, this.baseUrl, AppState.session().getUserId());

            HttpURLConnection conn = HttpUtils.openPost(urlString.toString(), deviceId);
            status = HttpUtils.postStringer(conn, localJSONStringer);
            if (status == HttpURLConnection.HTTP_CREATED) {
                JSONObject result = HttpUtils.readJsonObject(conn);
                transfer.setCountValue(result.getJSONObject("d").getInt("BelegNummer"));
            }
        } catch (Exception exception) {
            Log.e("bau-mobil", logPrefix + "SendGeraeteTransfer :" + exception.getMessage());
            return false;
        }
        if ((status == HttpURLConnection.HTTP_CREATED) || (status == HttpURLConnection.HTTP_NO_CONTENT) || (status == HttpURLConnection.HTTP_NOT_FOUND)) {
            sent = true;
        }
        return sent;
    }


    /**
     * Loading device counter reading via REST service
     *
     * @param deviceId device id
     * @return success ? zähler stand : double = 0
     */
    public Double fetchGeraeteZahlerstand(
            int deviceId) {

        StringBuilder params = new StringBuilder("?");
        params.append("ID=");
        params.append(String.valueOf(deviceId));

        double value = 0;

        try {
            String url = baseUrl + "/getGereateZahlerstand" + params;
            HttpURLConnection connection = HttpUtils.openGetWithHeaders(url, 5, this.deviceId, false);

            JSONObject jsonObject = HttpUtils.readJsonObject(connection);
            try {
                JSONObject obj1 = jsonObject.getJSONObject("d");
                value = obj1.getDouble("getGereateZahlerstand");

                // remove all keys
                while (obj1.keys().hasNext()) {
                    obj1.remove(obj1.keys().next().toString());
                }
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d")
                    throw new WCFioException(context.getString(R.string.error_Dataserver));

                Log.e("bau-mobil", logPrefix + "JSON Exception getGeraetZahlerStand :" + e.getMessage());
            }

        } catch (WCFioException e) {
            if (e.responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                e.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getGeraetZahlerStand exception:" + e.getMessage());
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + "Exception getGeraetZahlerStand exception:" + e.getMessage());
        }

        return value;
    }

    public boolean sendGeraeteVeraenderung(Project proyecto) {
        String id = proyecto.getServerId() > 0 ? "(" + String.valueOf(proyecto.getRecordId()) + ")" : "";
        proyecto.changeDate = new Date();
        StringBuilder urlString = new StringBuilder();
        urlString.append(this.baseUrl + "/GeraeteVeraenderung" + id);
        if (proyecto.getRecordId() <= 0) {
            return false;
        }
        boolean sent = false;
        int status = 0;
        try {
            JSONStringer localJSONStringer = JsonPayloadBuilder.buildGeraeteVeraenderungStringer(proyecto, this.baseUrl, AppState.session().getUserId());

            HttpURLConnection conn;
            if (proyecto.getServerId() > 0) {
                conn = HttpUtils.openPut(urlString.toString(), deviceId);
            } else {
                conn = HttpUtils.openPost(urlString.toString(), deviceId);
            }
            status = HttpUtils.postStringer(conn, localJSONStringer);
            if (status == HttpURLConnection.HTTP_CREATED) {
                JSONObject result = HttpUtils.readJsonObject(conn);
                proyecto.setServerId(result.getJSONObject("d").getInt("ID"));
            }
        } catch (Exception exception) {
            Log.e("bau-mobil", logPrefix + "SendGeraeteMeldung :" + exception.getMessage());
            return false;
        }
        if ((status == HttpURLConnection.HTTP_CREATED) || (status == HttpURLConnection.HTTP_NO_CONTENT) || (status == HttpURLConnection.HTTP_NOT_FOUND)) {
            sent = true;
        }
        return sent;
    }

    /**
     * Getting device types from the service
     */
    public ArrayList<Marker> fetchGeraeteArten(Date datum) throws IOException, JSONException {
        ArrayList<Marker> list = new ArrayList<>();

        HttpURLConnection urlConnection = null;
        StringBuilder url = new StringBuilder();

        if(AppState.session().getServerVersion().compareTo("1.8.104") >= 0) {
            url.append(this.baseUrl);
            url.append("/getGeraeteArten");
            url.append("?");
            url.append(HttpUtils.languageQuery());
            if (datum != null) {
                url.append("&datum=");
                url.append(HttpUtils.encodedDate(datum));
            }
        }
        else {
            // servicio antiguo
            StringBuilder params = new StringBuilder("?");
            if (datum != null) {
                params.append("$filter=");
                params.append(HttpUtils.urlEncode(("ADatum_B ge " + HttpUtils.formatDate(datum))));
            } else {
                params.append("$filter=");
                params.append(HttpUtils.urlEncode("Aktiv eq true"));
            }

            url.append(this.baseUrl);
            url.append("/GeraeteArten");
            url.append(params);
        }

        try {
            urlConnection = HttpUtils.openGet(url.toString(), deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(urlConnection);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    Marker item = new Marker();
                    JSONObject obj2 = jsonArray.getJSONObject(i);

                    item.rank = obj2.getInt("ID");
                    item.tag = obj2.getString("Bezeichnung");
                    item.active = obj2.getBoolean("Aktiv");

                    list.add(item);

                    while (obj2.keys().hasNext()) {
                        String key = (String)obj2.keys().next();
                        obj2.remove(key);
                    }
                }
            } catch (JSONException e) {
                if (e.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", logPrefix + "JSON Exception getGeratearten:" + e.getMessage());
            }

            HttpUtils.disconnectQuietly(urlConnection);

        } catch (WCFioException e) {
            if (e.responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getGeratearten ex:" + e.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e.getMessage()
                        + e.getMessage());
            }
        }
        return list;
    }

    public boolean sendLeistungserfassung(LocationEntry leistungerfassung) {
        StringBuilder urlString = new StringBuilder();
        urlString.append(this.baseUrl + "/Leistungserfassung?$format=json");

        TimeEntry2 timeEntry = AppState.database().getTimeEntry(leistungerfassung.rank);
        boolean result = false;
        int tries = 0;
        int status = 0;

        JSONStringer localJSONStringer = null;
        // Try Twice on error
        while (status != HttpURLConnection.HTTP_CREATED && tries <= 1) {
            try {
                if (tries == 0) {
                    localJSONStringer = JsonPayloadBuilder.buildLeistungserfassungStringer(leistungerfassung, this.baseUrl, timeEntry.getStartDate(), timeEntry.getWorkedMinutes(), timeEntry.getUuid());
                } else {
                    if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        localJSONStringer = JsonPayloadBuilder.buildLeistungserfassungStringer(leistungerfassung, this.baseUrl, timeEntry.getStartDate(), timeEntry.getWorkedMinutes(), null);
                    }
                }
                tries = tries + 1;

                HttpURLConnection conn = HttpUtils.openPost(urlString.toString(), deviceId);
                status = HttpUtils.postStringer(conn, localJSONStringer);
                if (status != HttpURLConnection.HTTP_CREATED) {
                    String str = HttpUtils.readErrorBody( status, conn.getErrorStream());
                    Log.e("bau-mobil", logPrefix + "SendData LeistungErfassungBAS with UUID:" + str);
                }
            } catch (Exception exception) {
                Log.e("bau-mobil", logPrefix + "SendLeistungErfassung :" + exception.getMessage());
                return false;
            }

        }
        if (status == HttpURLConnection.HTTP_CREATED) result = true;
        return result;
    }

}
