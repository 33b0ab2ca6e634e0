package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import app.model.BatchBody;
import app.model2.Activity2;
import app.model2.HourRecording;
import app.model2.NachunternehmerErfassung;
import app.model2.Formula;
import app.model2.ServiceItem;
import app.model2.Summary;
import app.model2.TimeEntry2;
import app.model2.Voucher;
import app.model2.Selection;
import app.model2.ServiceType;
import state.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * HTTP client for the WCF data server REST API.
 */
public class BauApiClient {

    private final String logPrefix;

    private String baseUrl;
    private String authToken;
    private String deviceId;
    private Context context;
    private int clientId;

    boolean sendQuantities(ArrayList<Formula> quantityList, ServiceItem volume) {
        boolean ok = true;
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(baseUrl + "/Mengenermittlung?$format=json");
        try {
            TimeEntry2 activity = AppState.getDatabase().findTimeEntry(volume.subId);

            JSONStringer serializer = JsonPayloadBuilder.buildQuantityRequest(volume.catalogId, volume.name, baseUrl, activity.getCode(), activity.getId());
            HttpURLConnection connection = HttpUtils.openPostConnection(sbUrl.toString(), deviceId);
            HttpUtils.sendJson(connection, serializer);
            JSONObject jsonRes = HttpUtils.readJsonObject(connection);
            int quantityId = jsonRes.getJSONObject("d").getInt("ID_Mengenermittlung");
            if (quantityId > 0) {
                int count = 0;
                for (Formula q : quantityList) {
                    q.scale = quantityId;
                    count++;
                    q.rank = count;
                    if (sendQuantityCalculation(q, activity.getId())) {
                        q.mode = 1;
                    } else
                        ok = false;
                    AppState.getDatabase().updateQuantityStatus(q.position, q.mode, q.scale);
                }
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "SendMengenErmittlunglist :" + ex.getMessage());
        }
        return ok;
    }

    public UUID createCostCenterDocumentUuid(int costCenterId) throws IOException {
        UUID uuidKostenStelleDokument = null;
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append("?" +
                "DeviceID=" + HttpUtils.urlEncode(("'" + deviceId + "'")) +
                "&" +
                "ID_Kostenstelle=" + costCenterId);
        try {
            HttpURLConnection connection = HttpUtils.openGetConnection(baseUrl +
                    "/CreateDummyKostenstellenDokument" +
                    sbUrl, deviceId);
            try {
                JSONObject jsonRes = HttpUtils.readJsonObject(connection);
                if (jsonRes != null) {
                    String strResult = jsonRes.getJSONObject("d").get("CreateDummyKostenstellenDokument").toString();
                    uuidKostenStelleDokument = UUID.fromString(strResult);
                }
            } catch (JSONException ejson) {
                Log.e("bau-mobil", logPrefix + "JSON Exception getKostenstelleDokumentUUID :" + ejson.getMessage());
            }
            HttpUtils.disconnect(connection);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getKostenstelleDokumentUUID Status exception:" + ex.getMessage());
            throw new IOException(ex.getMessage());
        }
        return uuidKostenStelleDokument;
    }

    public boolean sendEmployeeHours(HourRecording time, Activity2 department, DataSyncManager.StammdatenSyncTask progress) throws IOException {
        String boundary = UUID.randomUUID().toString();
        String boundaryBody = UUID.randomUUID().toString();
        StringBuilder sb = new StringBuilder();
        if (department != null) {
            // Orders without a server ID are transmitted first on newer server versions
            if (department.id <= 0 && AppState.getSettings().getServerVersion().compareTo("1.4.8") > 0 && sendOrder(department, time)) {
                AppState.getDatabase().updateActivityStatus(department.id, 1, department.localId);
            }
            Log.d("bau-mobil", logPrefix + " Auftrag Send on ID:" + String.valueOf(department.id));
        }
        HttpURLConnection conn = null;
        try {
            MultipartBatchBuilder multipart = new MultipartBatchBuilder(baseUrl, authToken, clientId);
            sb.append("--" + boundary + MultipartBatchBuilder.newline);
            sb.append(MultipartBatchBuilder.multipartContentType + boundaryBody + MultipartBatchBuilder.newline + MultipartBatchBuilder.newline);
            int requestCount = 0;
            if (AppState.getSettings().getServerVersion().compareTo("1.7.405") >= 0) {
                BatchBody recordingBody = multipart.buildRecordingPart(time, boundaryBody);
                requestCount += recordingBody.getRequestCount();
                sb.append(recordingBody.getContent());
            }
            BatchBody activityBody = multipart.buildActivityPart(time, boundaryBody, department);
            requestCount += activityBody.getRequestCount();
            sb.append(activityBody.getContent());
            progress.advanceProgress();
            BatchBody hoursBody = multipart.buildHoursPart(time, boundaryBody, department);
            requestCount += hoursBody.getRequestCount();
            sb.append(hoursBody.getContent());
            progress.advanceProgress();
            BatchBody equipmentBody = multipart.buildEquipmentPart(time, boundaryBody, department);
            requestCount += equipmentBody.getRequestCount();
            sb.append(equipmentBody.getContent());
            BatchBody attachmentBody = multipart.buildAttachmentPart(time, boundaryBody, department);
            requestCount += attachmentBody.getRequestCount();
            sb.append(attachmentBody.getContent());
            sb.append(multipart.buildBatchEnd(boundary, boundaryBody));

            conn = HttpUtils.openBatchConnection(baseUrl + "/$batch", boundary, deviceId);
            int statusCode = HttpUtils.sendBatch(conn, sb.toString());
            if (statusCode != HttpURLConnection.HTTP_ACCEPTED) {
                String msg = HttpUtils.readErrorMessage(statusCode, conn);
                throw new WCFioException(context.getString(R.string.error_Dataserver) + msg);
            }

            String strResult = HttpUtils.readResponse(conn);
            int successCount = multipart.countSuccessfulResponses(strResult);
            if (successCount == requestCount) {
                return true;
            }
            // -1 signals that the record already exists on the server
            if (successCount == -1) {
                if (time.getGuid() != null) {
                    Log.e("bau-mobil", logPrefix + "Update fail because of duplicate Guid:" + time.getGuid().toString());
                }
                return true;
            }
            Log.e("bau-mobil", logPrefix + "Transmit Error:" + strResult);
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + ex.getMessage());
            throw new IOException(context.getString(R.string.error_Dataserver_network_error) + " SendMitarbeiterStunden :"
                    + ex.getMessage() + ex.getStackTrace().toString());
        } finally {
            HttpUtils.disconnect(conn);
        }
        return false;
    }

    public ArrayList<Summary> getCostCenterLocations(int id) {
        ArrayList<Summary> costCenters = new ArrayList<Summary>();
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append("?ID_Kostenstelle_Bauvorhaben=" + id);
            HttpURLConnection con = HttpUtils.openTimedConnection(baseUrl + "/GetStandorteOnBauvorhaben" + sbUrl, 30, deviceId, false);
            JSONArray array = HttpUtils.readJsonArray(con);
            try {
                for (int i = 0; i <= array.length() - 1; i++) {
                    Summary cost = new Summary();
                    JSONObject object = array.getJSONObject(i);
                    cost.costCenterId = object.getInt("ID_Kostenstelle");
                    cost.lastProjectId = object.getInt("LastBauvorhaben");
                    cost.lastRecorderId = object.getInt("LastErfasser");
                    if (!object.isNull("Bezeichnung"))
                        cost.name = object.getString("Bezeichnung");
                    if (!object.isNull("Standort"))
                        cost.location = object.getString("Standort");
                    cost.isGe = object.getString("ID_Kostenstellen_Art").equals("GE");
                    cost.lastDate = parseMsDate(object.getString("LastDatum"));
                    costCenters.add(cost);
                }
                System.gc();
            } catch (JSONException eJson) {
                if ("No value for d".equals(eJson.getMessage()))
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                else
                    Log.e("bau-mobil", logPrefix + "JSON Exception getKostenstellenStandorte :" + eJson.getMessage());
            }
        } catch (WCFioException ex) {
            if (ex.statusCode != 404) {
                ex.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getKostenstellenStandorte exception:" + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "Exception getKostenstellenStandorte exception:" + ex.getMessage());
        }
        return costCenters;
    }

    boolean createSubcontractorRecord(NachunternehmerErfassung entry) throws IOException {
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(baseUrl + "/NachunternehmerErfassung?$format=json");
        try {
            HttpURLConnection c = HttpUtils.openPostConnection(baseUrl + "/NachunternehmerErfassung", deviceId);
            JSONStringer js = JsonPayloadBuilder.buildSubcontractorCreate(entry, baseUrl);
            int status = HttpUtils.postJson(c, js);
            if (status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_ACCEPTED) {
                JSONObject jsonRes = HttpUtils.readJsonObject(c);
                int id_nunternehmererfassung = jsonRes.getJSONObject("d").getInt("ID_Nachunternehmererfassung");
                entry.id = id_nunternehmererfassung;
            } else {
                String msg = HttpUtils.readErrorMessage(status, c);
                Log.e("bau-mobil", logPrefix + msg);
            }
            return true;
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + e.getMessage());
            throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e.getMessage());
        }
    }

    public ArrayList<Summary> getCostCenterLocationsForProject(String bauvorhaben) {
        ArrayList<Summary> costCenters = new ArrayList<Summary>();
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append("?" +
                    "DeviceID=" + HttpUtils.urlEncode(("'" + deviceId + "'")) +
                    "&" +
                    "BV=" + HttpUtils.urlEncode(("'" + bauvorhaben.toString() + "'")));
            HttpURLConnection con = HttpUtils.openTimedConnection(baseUrl + "/getKostenstellenStandorte" + sbUrl, 20, deviceId, false);
            JSONArray array = HttpUtils.readJsonArray(con);
            try {
                for (int i = 0; i <= array.length() - 1; i++) {
                    Summary cost = new Summary();
                    JSONObject object = array.getJSONObject(i);
                    cost.costCenterId = object.getInt("ID_Kostenstelle");
                    cost.lastProjectId = object.getInt("LastBauvorhaben");
                    cost.lastRecorderId = object.getInt("LastErfasser");
                    if (!object.isNull("Bezeichnung"))
                        cost.name = object.getString("Bezeichnung");
                    if (!object.isNull("Standort"))
                        cost.location = object.getString("Standort");
                    cost.isGe = object.getString("ID_Kostenstellen_Art").equals("GE");
                    cost.lastDate = parseMsDate(object.getString("LastDatum"));
                    costCenters.add(cost);
                }
                System.gc();
            } catch (JSONException eJson) {
                if ("No value for d".equals(eJson.getMessage()))
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                else
                    Log.e("bau-mobil", logPrefix + "JSON Exception getKostenstellenStandorte :" + eJson.getMessage());
            }
        } catch (WCFioException ex) {
            if (ex.statusCode != 404) {
                ex.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getKostenstellenStandorte exception:" + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "Exception getKostenstellenStandorte exception:" + ex.getMessage());
        }
        return costCenters;
    }

    boolean sendSubcontractorRecord(NachunternehmerErfassung entry) {
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(baseUrl + "/NachunternehmerErfassung?$format=json");
        try {
            MultipartBatchBuilder multipart = new MultipartBatchBuilder(baseUrl, authToken, clientId);
            JSONStringer js = JsonPayloadBuilder.buildSubcontractorRecord(entry, baseUrl);

            // Create the record first when it has no server ID yet
            if (entry.id == 0) {
                HttpURLConnection c = HttpUtils.openPostConnection(sbUrl.toString(), deviceId);
                int status = HttpUtils.sendJson(c, js);
                if (status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_ACCEPTED) {
                    JSONObject jsonRes = HttpUtils.readJsonObject(c);
                    int id_nunternehmererfassung = jsonRes.getJSONObject("d").getInt("ID_Nachunternehmererfassung");
                    entry.id = id_nunternehmererfassung;
                }
            }

            String boundary = UUID.randomUUID().toString();
            String boundaryBody = UUID.randomUUID().toString();
            int requestCount = 0;
            StringBuilder sb = new StringBuilder();

            HttpURLConnection conn = null;
            try {
                conn = HttpUtils.openBatchConnection(baseUrl + "/$batch", boundary, deviceId);

                sb.append("--" + boundary).append(MultipartBatchBuilder.newline);
                sb.append(MultipartBatchBuilder.multipartContentType + boundaryBody).append(MultipartBatchBuilder.newline).append(MultipartBatchBuilder.newline);
                BatchBody blobBody = multipart.buildSubcontractorPart(entry, boundaryBody);
                requestCount += blobBody.getRequestCount();
                sb.append(blobBody.getContent());

                sb.append(multipart.buildBatchEnd(boundary, boundaryBody));
                int statusCode = HttpUtils.sendBatch(conn, sb.toString());
                if (statusCode != HttpURLConnection.HTTP_ACCEPTED) {
                    String msg = HttpUtils.readErrorMessage(statusCode, conn);
                    WCFioException e = new WCFioException(context.getString(R.string.error_Dataserver) + msg);
                    throw e;
                }

                String strResult = HttpUtils.readResponse(conn);
                int successCount = multipart.countSuccessfulResponses(strResult);
                if (successCount == requestCount) {
                    return true;
                } else {
                    Log.e("bau-mobil", logPrefix + "Transmit Error:" + strResult);
                }
            } catch (Exception ex) {
                Log.e("bau-mobil", logPrefix + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "SendNachUnternehmerErfassung :" + ex.getMessage());
        }
        return true;
    }

    public ArrayList<Voucher> getServiceItems(Date timestamp, int id) throws IOException, JSONException {
        ArrayList<Voucher> items = new ArrayList<>();
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append("?" +
                "timestamp=" + HttpUtils.urlEncode("'" + AppUtils.formatDateTime(timestamp) + "'") +
                "&bauvorhaben=" + id +
                "&ID=" + HttpUtils.urlEncode(("'" + deviceId + "'"))
        );
        System.gc();
        try {
            HttpURLConnection con = HttpUtils.openGetConnection(baseUrl + "/getLeistungsVerzeichnis" + sbUrl, deviceId);
            JSONArray array = HttpUtils.readJsonArray(con);
            try {
                for (int i = 0; i <= array.length() - 1; i++) {
                    Voucher voucher = new Voucher();
                    JSONObject object = array.getJSONObject(i);
                    voucher.id = object.getInt("ID");
                    voucher.name = object.getString("Bezeichnung");
                    voucher.positionNumber = object.getString("Positionsnummer");
                    voucher.fullPositionNumber = object.getString("PosNr_Gesamt");
                    voucher.projectCostCenterId = object.getInt("ID_Kostenstelle_Bauvorhaben");
                    voucher.parentId = object.getInt("IDParent");
                    voucher.text = object.getString("Text");
                    voucher.unitPrice = object.getDouble("Einzelpreis");
                    voucher.keyType = object.getString("ID_Schluessel_Art");
                    voucher.lvUnitId = object.getInt("ID_Schluessel_LV_Einheit");
                    voucher.vaUnitId = object.getInt("ID_Schluessel_VA_Einheit");
                    voucher.lvQuantity = object.getDouble("LV_Menge");
                    voucher.vaQuantity = object.getDouble("VA_Menge");
                    if (object.has("ID_LV"))
                        voucher.lvId = object.getInt("ID_LV");

                    if (object.has("Summe_Menge")) {
                        if (!object.isNull("Summe_Menge")) {
                            voucher.totalQuantity = object.getDouble("Summe_Menge");
                        }
                    }
                    if (object.has("Summe_Stunden")) {
                        if (!object.isNull("Summe_Stunden")) {
                            voucher.totalHours = object.getDouble("Summe_Stunden");
                        }
                    }
                    if (object.has("Kalk_MA_Stunden")) {
                        if (!object.isNull("Kalk_MA_Stunden")) {
                            voucher.calculatedHours = object.getDouble("Kalk_MA_Stunden");
                        }
                    }
                    items.add(voucher);

                    // remove unused objects!
                    while (object.keys().hasNext()) {
                        object.remove(object.keys().next());
                    }
                }
                System.gc();
            } catch (JSONException eJson) {
                if (eJson.getMessage().equals("No value for d"))
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                else
                    Log.e("bau-mobil", logPrefix + "JSON Exception getLeistungVerzeichnis:" + eJson.getMessage());
            }
            HttpUtils.disconnect(con);
        } catch (WCFioException ex) {
            if (ex.statusCode != 404) {
                Log.d("bau-mobil", logPrefix + "IOException LeistungVerzeichnis ex:" + ex.getStackTrace().toString());
                Log.e("bau-mobil", logPrefix + "IOException LeistungVerzeichnis ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return items;
    }

    public boolean sendSignature(Bitmap bitmapSig, String strName, UUID uuid) {
        try {
            String endPoint = String.format("%s/Kostenstelle_Dokumente(guid'%s')", baseUrl, uuid.toString());
            JSONStringer serializer = JsonPayloadBuilder.buildSignatureDocument(bitmapSig, strName, uuid, baseUrl);
            HttpURLConnection con = HttpUtils.openUpdateConnection("" + endPoint, deviceId);
            int status = HttpUtils.sendJson(con, serializer);
            if (status == HttpURLConnection.HTTP_NO_CONTENT)
                return true;
            else {
                String msg = HttpUtils.readErrorMessage(status, con);
                Log.e("bau-mobil", logPrefix + msg);
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "SendSignature:" + ex.getMessage());
        }
        return false;
    }

    public ArrayList<Selection> getServiceTypeGroups(Date timestamp) throws IOException, JSONException {
        ArrayList<Selection> types = new ArrayList<>();
        StringBuilder sbParas = new StringBuilder();
        sbParas.append("?");
        if (timestamp != null) {
            sbParas.append("$filter=");
            sbParas.append(HttpUtils.urlEncode(("Datum_A ge " + HttpUtils.formatFilterDate(timestamp))));
        } else {
            sbParas.append("$filter=");
            sbParas.append(HttpUtils.urlEncode("Aktiv eq true"));
        }

        StringBuilder sbUrl = new StringBuilder();
        if (AppState.getSettings().getServerVersion().compareTo("1.8.104") >= 0) {
            sbUrl.append(baseUrl)
                    .append("/getLeistungsartengruppen")
                    .append("?")
                    .append(HttpUtils.getDeviceQuery());
            if (timestamp != null) {
                sbUrl.append("&")
                        .append("datum=")
                        .append(HttpUtils.formatDateParam(timestamp));
            }
        } else {
            sbUrl.append(baseUrl)
                    .append("/Leistungsartengruppen")
                    .append(sbParas);
        }


        try {
            HttpURLConnection con = HttpUtils.openGetConnection(sbUrl.toString(), deviceId);
            JSONArray array = HttpUtils.readJsonArray(con);
            try {
                for (int i = 0; i <= array.length() - 1; i++) {
                    Selection type = new Selection();
                    JSONObject object = array.getJSONObject(i);
                    type.selectedIndex = object.getInt("ID_Leistungsartgruppe");
                    type.selectedName = object.getString("Bezeichnung");
                    type.selected = object.getBoolean("Aktiv");
                    types.add(type);

                    // remove unused objects!
                    while (object.keys().hasNext()) {
                        object.remove(object.keys().next().toString());
                    }
                }
            } catch (JSONException eJson) {
                if (eJson.getMessage().equals("No value for d"))
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                else
                    Log.e("bau-mobil", logPrefix + "JSON Exception getLeistungsArtGruppee:" + eJson.getMessage());
            }
            HttpUtils.disconnect(con);
        } catch (WCFioException ex) {
            if (ex.statusCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException getLeistungsArtGruppee ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return types;
    }

    public boolean sendTimeRecord(HourRecording time, Activity2 department, DataSyncManager.StammdatenSyncTask progress) {
        HttpURLConnection conn = null;
        try {
            conn = HttpUtils.openPostConnection(baseUrl + "/Stundenerfassung", deviceId);
            JSONStringer js = JsonPayloadBuilder.buildTimeRecord(time, department, baseUrl);
            int statusCode = HttpUtils.postJson(conn, js);
            if (statusCode == HttpURLConnection.HTTP_CREATED) {
                return true;
            } else {
                String errmsg = HttpUtils.readErrorStream(statusCode, conn.getErrorStream());
                Log.e("bau-mobil", logPrefix + "SendStundenerfassung with Children and UUID:" + errmsg);
                // A primary key violation means the record already exists on the server
                if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    if (errmsg.contains("PK_tbl_Stundenerfassung")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + " SendStundenerfassung " + e.getMessage());
            Log.e("bau-mobil", logPrefix + " SendStundenerfassung " + e.getStackTrace());
            return false;
        }finally {
            HttpUtils.disconnect(conn);
        }
        return false;
    }

    public ArrayList<ServiceType> getServiceTypes(Date timestamp) throws IOException, JSONException {
        ArrayList<ServiceType> types = new ArrayList<>();
        StringBuilder sbParas = new StringBuilder();
        sbParas.append("?");

        if (timestamp != null) {
            sbParas.append("$filter=");
            sbParas.append(HttpUtils.urlEncode(("ADatum_L ge " + HttpUtils.formatFilterDate(timestamp))));
        } else {
            sbParas.append("$filter=");
            sbParas.append(HttpUtils.urlEncode("Aktiv eq true"));
        }

        StringBuilder sbUrl = new StringBuilder();
        if (AppState.getSettings().getServerVersion().compareTo("1.8.104") >= 0) {
            sbUrl.append(baseUrl)
                    .append("/getLeistungsarten")
                    .append("?")
                    .append(HttpUtils.getDeviceQuery());
            if (timestamp != null) {
                sbUrl.append("&")
                        .append("datum=")
                        .append(HttpUtils.formatDateParam(timestamp));
            }
        } else {
            sbUrl.append(baseUrl)
                    .append("/Leistungsarten")
                    .append(sbParas);
        }
        try {
            HttpURLConnection connection = HttpUtils.openGetConnection(sbUrl.toString(), deviceId);
            JSONArray array = HttpUtils.readJsonArray(connection);
            try {
                for (int i = 0; i <= array.length() - 1; i++) {
                    ServiceType type = new ServiceType();
                    JSONObject object = array.getJSONObject(i);
                    type.id = object.getInt("ID_Leistungsart");
                    type.name = object.getString("Bezeichnung");
                    type.groupId = object.getInt("LeistungsArtGruppe");
                    type.description = object.getString("Beschreibung");
                    type.active = object.getBoolean("Aktiv");
                    type.serviceKind = object.getInt("LeistungsArt");
                    types.add(type);

                    // remove unused objects!
                    while (object.keys().hasNext()) {
                        object.remove(object.keys().next());
                    }
                }
            } catch (JSONException eJson) {
                Log.e("bau-mobil", logPrefix + "JSON Exception getLeistungsArten:" + eJson.getMessage());
                if (eJson.getMessage().contentEquals("No value"))
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
            }
            HttpUtils.disconnect(connection);
        } catch (WCFioException ex) {
            if (ex.statusCode != 404) {
                Log.e("bau-mobil", logPrefix + "IOException getLeistungsArten ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return types;
    }
}
