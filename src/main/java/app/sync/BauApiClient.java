package app.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import app.model.ActivityHelper;
import app.model.BatchBody;
import app.model.DataItem;
import app.model.LabelEntry;
import app.model.TimeOfDay;
import app.model.ValueList;
import app.model2.Activity2;
import app.model2.AllowanceSubgroup;
import app.model2.Article;
import app.model2.ArtikelDokument;
import app.model2.Assignment;
import app.model2.AuftraggeberEntry;
import app.model2.Badge;
import app.model2.BadgeInfo;
import app.model2.Building;
import app.model2.CatalogEntry;
import app.model2.CharacteristicGroup;
import app.model2.CodeEntry;
import app.model2.ContainerSummary;
import app.model2.CostCenter;
import app.model2.Formula;
import app.model2.Counter;
import app.model2.DateEntry;
import app.model2.DetailedContent;
import app.model2.DeviceStatus;
import app.model2.DeviceTimesheet;
import app.model2.Employee;
import app.model2.EmployeeEntry;
import app.model2.Entity;
import app.model2.FeatureQuery;
import app.model2.Formula;
import app.model2.GeContent;
import app.model2.GeraeteMeldung;
import app.model2.GeraeteTelematik;
import app.model2.Header;
import app.model2.HourRecording;
import app.model2.HourType;
import app.model2.Info;
import app.model2.IntPair;
import app.model2.ItemInfo;
import app.model2.LocationEntry;
import app.model2.Marker;
import app.model2.MaterialRecord;
import app.model2.NachunternehmerErfassung;
import app.model2.NamedItem;
import app.model2.Option;
import app.model2.Order;
import app.model2.OrderRecord;
import app.model2.ItemDetail;
import app.model2.PhotoDocumentation;
import app.model2.PhotoRecord;
import app.model2.Picture;
import app.model2.Position;
import app.model2.Progress;
import app.model2.Project;
import app.model2.ProjectRef;
import app.model2.Record;
import app.model2.RecordDetails;
import app.model2.Registration;
import app.model2.Segment;
import app.model2.Selection;
import app.model2.ServiceItem;
import app.model2.ServiceType;
import app.model2.PlanningRemark;
import app.model2.ShiftSegment;
import app.model2.StationInfo;
import app.model2.Summary;
import app.model2.Tally;
import app.model2.TimesheetRecord;
import app.model2.TimeEntry;
import app.model2.TimeRange;
import app.model2.ToggleInfo;
import app.model2.TripRecord;
import app.model2.Voucher;
import app.model2.Werkstattauftrag;
import app.model2.PlanningEntry;
import app.model2.WorkSession;
import app.model2.WorkType;
import app.model2.Zulagenerfassung;
import state.AppState;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * HTTP client for the WCF data server REST API.
 * Builds HTTP requests to the bau-mobil WCF data services and parses their JSON responses.
 */
// Query and parsing methods of the client for the data service.
public class BauApiClient {
    /**
     * All three log tags, LOG_TAG, TAG and logTag, hold the same text, so every method logs under
     * one tag whichever constant it uses.
     */
    private static final String LOG_TAG = "bau-mobil";
    private static final String TAG = "bau-mobil";
    /**
     * Timeout argument that getExpiredQualifications2 passes to openGetWithHeaders; the other
     * calls to that helper pass their own literal values.
     */
    private static final int HTTP_TIMEOUT = 20;
    /**
     * OData verbose JSON wraps every payload in an object under "d". Only
     * getKostenstellenKontaktCount reads it through this constant; the other methods spell the key
     * out.
     */
    private static final String JSON_RESULT_KEY = "d";
    /**
     * Root of every data-service URL, fixed in the constructor. Host and port are kept separately
     * because MultipartBatchBuilder takes them for the batch parts.
     */
    private String    baseUrl;
    private String    deviceId;
    private String    host;
    private int       port;

    private Context context;
    private final String logTag = "bau-mobil";
    private final String logPrefix = BauApiClient.class.getSimpleName() + ", ";

    /**
     * Builds the service root once. useHttp chooses the scheme, and the port is always written
     * into the URL, even when it is the scheme's default.
     */
    public BauApiClient(String host, int port, String deviceId, Context context, boolean useHttp) {
        if (useHttp) {
            // Over plain HTTP this one fixed host is served without the /WCFDataService path
            // segment. Every other HTTP host, and every HTTPS host, gets it.
            if (host.equals("192.168.254.110")) baseUrl = "http://" + host + ":" + String.valueOf(port) + "/baumobilDataService.svc";
            else                                baseUrl = "http://" + host + ":" + String.valueOf(port) + "/WCFDataService/baumobilDataService.svc";
        } else {
                                                baseUrl = "https://" + host + ":" + String.valueOf(port) + "/WCFDataService/baumobilDataService.svc";
        }

        this.context  = context;
        this.deviceId = deviceId;
        this.host     = host;
        this.port     = port;
    }

    /** Strip non-ASCII, control characters and single quotes. */
    private static String sanitize(String s) {
        // The order matters. Non-ASCII characters go first, so the \p{C} pass only sees ASCII
        // control characters, and it also drops the CR, LF and TAB that the pass before keeps.
        // "Müller\t'X' " becomes "MllerX". A null argument throws, so callers check for null
        // first.
        return s.replaceAll("[^\\x00-\\x7F]", "")
                .replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "")
                .replaceAll("\\p{C}", "")
                .replaceAll("'", "")
                .trim();
    }

    /**
     * Parses dd.MM.yyyy text in GMT, so a date becomes midnight UTC of that day on any device. A
     * parse failure is logged and gives null. SimpleDateFormat is lenient by default, so day 32 of
     * a month rolls over into the next month instead of failing.
     */
    private Date parseDate(String dateString) {
        if (dateString == "null" | dateString == null) return null;
        Date date = null;
        dateString = dateString.length() > 10 ? dateString.substring(1,10) : dateString;
        SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy");
        sd.setTimeZone(TimeZone.getTimeZone("GMT"));
        try { date = sd.parse(dateString); }
        catch (ParseException e) {
            if (dateString != null) Log.e(logTag, logPrefix + "Datum parse fehler:" + dateString + "exception:" + e.getMessage());
        }

        return date;
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both give Java null. A plain
     * optString would return the text "null" for JSON null.
     */
    private String optStringOrNull(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }

    /** Throws the given throwable unchanged, also a checked one, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is unchecked, and T is inferred as RuntimeException at the call site, so a
        // checked Throwable leaves without a throws clause. Returning RuntimeException lets
        // callers write throw rethrow(t), so the compiler sees that path end.
        throw (T) t;
    }


    /**
     * Reads a time of day from a value that carries epoch milliseconds in parentheses and keeps
     * hour and minute in UTC: 5,400,000 ms gives 01:30. The text "null" gives the default
     * TimeOfDay(0.0) silently. A null argument, missing parentheses or a non-numeric body give the
     * same default after a log line.
     */
    private TimeOfDay parseTimeOfDay(String time) {
        TimeOfDay timeOfDay = new TimeOfDay(0.0);
        try {
            int startIdx = time.indexOf("(");
            int endIdx = time.indexOf(")");
            if (!time.equalsIgnoreCase("null")) {
                Calendar cal = new GregorianCalendar();
                // UTC is set so the hour is the one encoded in the milliseconds. In a zone one
                // hour ahead of UTC, the same 5,400,000 ms would read as 02:30.
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(Long.parseLong(time.substring(startIdx+1, endIdx)));
                timeOfDay = new TimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            }
        } catch (Exception e) {
            Log.e(logTag, logPrefix + e.getMessage());
        }

        return timeOfDay;
    }

    // Reads the milliseconds between the parentheses of the given value.
    private Date parseMsDate(String time) {
        // Same parsing without a zone, since a Date is an instant: 0 gives the epoch. "null", a
        // null argument and unparseable text give null. An offset suffix inside the parentheses,
        // such as +0100, makes Long.parseLong fail, so such a value also gives null.
        Date date = null;
        try {
            int startIdx = time.indexOf("(");
            int endIdx = time.indexOf(")");
            if (!time.equalsIgnoreCase("null")) {
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(Long.parseLong(time.substring(startIdx+1, endIdx)));
                date = cal.getTime();
            }
        } catch (Exception e) { Log.e(logTag, logPrefix + e.getMessage()); }

        return date;
    }

    // Like parseMsDate, but shifted back by the local zone's raw and DST offset.
    private Date parseMsDateAdjusted(String time) {
        Date date = null;
        try {
            int startIdx = time.indexOf("(");
            int endIdx = time.indexOf(")");
            if (!time.equalsIgnoreCase("null")) {
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(Long.parseLong(time.substring(startIdx+1, endIdx)));
                // getDSTSavings is the zone's DST amount whether or not the instant falls in
                // summer time. In a zone with a one-hour raw offset and one hour of DST, the
                // result is always 7,200,000 ms earlier. In a zone without DST only the raw offset
                // is taken off.
                cal.add(Calendar.MILLISECOND, (cal.getTimeZone().getRawOffset() + cal.getTimeZone().getDSTSavings()) * -1);
                date = cal.getTime();
            }
        } catch (Exception e) { Log.e(logTag, logPrefix + e.getMessage()); }

        return date;
    }

    /**
     * Builds an OrderRecord from a Bestellung row that has tbl_Bestellung_Positionen expanded. A
     * JSONException stops filling and returns what was set so far. A malformed ID_Guid throws
     * IllegalArgumentException, which this catch does not take, so it reaches the caller.
     */
    private OrderRecord parseOrder(JSONObject jsonOrder) {
        OrderRecord tmpOrder = new OrderRecord();
        try {
            UUID originalId = UUID.fromString(jsonOrder.getString("ID_Guid"));
            // The record is recreated around the server GUID. If reading ID_Guid fails with a
            // JSONException, the empty default record from the line above is what comes back.
            tmpOrder = new OrderRecord(originalId);
            tmpOrder.dueDate = parseMsDate(jsonOrder.getString("DatumLieferung"));
            tmpOrder.createdDate = parseMsDate(jsonOrder.getString("Datum"));
            tmpOrder.orderDate = parseMsDate(jsonOrder.getString("Datum_Aenderung"));
            if (!jsonOrder.isNull("BestellInfo")) tmpOrder.note = jsonOrder.getString("BestellInfo");
            if (!jsonOrder.isNull("StatusInfo"))  tmpOrder.name = jsonOrder.getString("StatusInfo");
            tmpOrder.priority = jsonOrder.getInt("ID_Kostenstelle_Bauvorhaben");
            tmpOrder.count = jsonOrder.getInt("BestellStatus");
            tmpOrder.version = 2;

            JSONArray order_positions = jsonOrder.getJSONArray("tbl_Bestellung_Positionen");
            // Positions are matched by their ID_Guid within this record, so a GUID listed twice
            // updates one item instead of adding a second.
            for (int x=0; x<=order_positions.length()-1; x++) {
                JSONObject jsonPosition = order_positions.getJSONObject(x);
                if (jsonPosition != null) {
                    UUID itemId = UUID.fromString(jsonPosition.getString("ID_Guid"));
                    Article art = AppState.getDatabase().getArticle(jsonPosition.getInt("ID_Artikel"));
                    ItemDetail item = (ItemDetail) tmpOrder.positions.findByUuid(itemId);
                    if (item == null) {
                        item = new ItemDetail(art, tmpOrder.orderId) ;
                        item.localId = UUID.fromString(jsonPosition.getString("ID_Guid"));
                        tmpOrder.positions.add(item);
                    }
                    item.startValue = jsonPosition.getDouble("Menge");
                    item.endValue = jsonPosition.getDouble("MengeGeliefert");
                    if (!jsonPosition.isNull("Bemerkung")) item.title = jsonPosition.getString("Bemerkung");
                    // Every position takes the order's Datum_Aenderung as createdAt, not a date of
                    // its own. updatedAt is the moment of parsing.
                    item.createdAt = parseMsDate(jsonOrder.getString("Datum_Aenderung"));
                    item.value = jsonPosition.getDouble("Preis");
                    item.updatedAt = new Date();
                }
            }
        } catch (JSONException e) {
            Log.e(logTag, logPrefix + e.toString());
        }

        tmpOrder.isValid();

        return tmpOrder;
    }

    /**
     * Sends one Leistungserfassung_BAS_Mitarbeiter row for the shift. Without a local timesheet
     * for shift.count, nothing is sent and true is returned. Only 201 counts as success: any other
     * status logs the error body and gives false, and an exception also gives false.
     */
    public boolean sendEmployeeServiceRecord(ShiftSegment shift, Integer personalNr) {
        String rawUrl = baseUrl + "/Leistungserfassung_BAS_Mitarbeiter?$format=json";
        TimesheetRecord timesheet = AppState.getDatabase().findTimesheetRecord(shift.count);

        if (timesheet == null) return true;

        try {
            JSONStringer json = JsonPayloadBuilder.buildLeistungserfassungMitarbeiterStringer(shift,baseUrl,timesheet.getStartDate(),timesheet.getWorkedMinutes(),personalNr,timesheet.getUuid());

            HttpURLConnection connection = HttpUtils.openPost(rawUrl, this.deviceId);
            int responseCode = HttpUtils.postStringer(connection, json);

            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                // Report the error details in the log.
                String details = HttpUtils.readErrorBody(responseCode, connection.getErrorStream());
                Log.e(logTag, logPrefix + "SendLeistungErfassungMitarbeiterBAS " + details);
            }

            return responseCode == HttpURLConnection.HTTP_CREATED;
        } catch (Exception e) { Log.e (logTag, logPrefix + "SendLeistungErfassungMitarbeiterBAS :" + e.getMessage()); }

        return false;
    }

    /**
     * Loads the equipment with expired qualifications on the cost centers named in kostenstellen.
     * This method never throws: a 404 gives the empty list, other errors are logged, and a JSON
     * error partway through the array keeps the rows parsed before it.
     */
    public ArrayList<TripRecord> getExpiredQualifications(String kostenstellen) {
        ArrayList<TripRecord> geraete = new ArrayList<TripRecord>();
        try {
            StringBuilder url = new StringBuilder().append("?");
            // String arguments of service operations are sent as quoted literals: the value is
            // wrapped in single quotes before it is encoded.
            url.append("DeviceID=").append(HttpUtils.urlEncode("'" + deviceId + "'"));
            url.append("&");
            url.append("BV=").append(HttpUtils.urlEncode("'" + kostenstellen.toString() + "'"));

            url = new StringBuilder().append(baseUrl).append("/getGeraeteOnKostenstellenWithExpiredQualification").append(url);
            HttpURLConnection connection = HttpUtils.openGetWithHeaders(url.toString(),20,this.deviceId,false);
            JSONArray jsonGeraetList = HttpUtils.readResultsArray(connection);

            try {
                for (int i = 0; i <= jsonGeraetList.length() - 1; i++) {
                    TripRecord tmpQualification = new TripRecord();
                    JSONObject jsonGeraet = jsonGeraetList.getJSONObject(i);
                    tmpQualification.hours = jsonGeraet.getInt("ID_FGQualifikation");
                    tmpQualification.locked = jsonGeraet.getBoolean("HasDocument");
                    tmpQualification.approved  = jsonGeraet.getBoolean("Erinnerung");
                    tmpQualification.id = jsonGeraet.getInt("ID_Kostenstelle");
                    tmpQualification.minutes = jsonGeraet.getInt("LastBauvorhaben");
                    tmpQualification.startDate = parseMsDate(jsonGeraet.getString("Gueltig_Von"));
                    tmpQualification.endDate   = parseMsDate(jsonGeraet.getString("Gueltig_Bis"));
                    tmpQualification.closedDate = parseMsDate(jsonGeraet.getString("Datum_Erinnerung"));
                    tmpQualification.label = jsonGeraet.getString("Bezeichnung_Geraet");
                    tmpQualification.note  = jsonGeraet.getString("Q_Bezeichnung");
                    tmpQualification.reference = jsonGeraet.getString("Q_Gruppe");
                    // archived is true only for a Typ of exactly "GE"; other types, and "GE" in
                    // another case, give false.
                    tmpQualification.archived  = jsonGeraet.getString("Typ").equals("GE");
                    tmpQualification.reviewDate  = parseMsDate(jsonGeraet.getString("LastDatum"));
                    geraete.add(tmpQualification);
                }
                System.gc();
            } catch (JSONException e)
            {
				if(e.getMessage() == "No value for d")
                {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				}
				Log.e(logTag, logPrefix + "JSON Exception getGeraeteOnKostenstellenWithExpiredQualificationCount :" + e.getMessage());
			}
        } catch (WCFioException e) {
            if (e.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				e.printStackTrace();
				Log.e(logTag, logPrefix + "IOException getGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + e.getMessage());
				
			}
        } catch (Exception e) { Log.e(logTag, logPrefix + "Exception getGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + e.getMessage()); }

        return geraete;
    }

    /**
     * Sends one LVPositionen row built from the voucher and its timesheet. A missing timesheet for
     * voucher.periodId counts as sent without any request. The result is true only on 201.
     */
    public boolean sendLvRecord(Voucher voucher) {
        String rawUrl = baseUrl + "/LVPositionen?$format=json";

        TimesheetRecord timesheet = AppState.getDatabase().findTimesheetRecord(voucher.periodId);

        if (timesheet == null) return true;

        try {
            JSONStringer json = JsonPayloadBuilder.buildLvPositionStringer(voucher,baseUrl,timesheet.getStartDate(),timesheet.getWorkedMinutes());
            HttpURLConnection connection = HttpUtils.openPost(rawUrl, this.deviceId);
            int responseCode = HttpUtils.postStringer(connection, json);
            return responseCode == HttpURLConnection.HTTP_CREATED;
        } catch (Exception e) { Log.e (logTag, logPrefix + "SendLeistungErfassungLV :" + e.getMessage()); }

        return false;
    }

    /**
     * Asks for the number of equipment items with expired qualifications; the number sits under d,
     * keyed by the function's name. Every failure, a 404 included, gives 0.
     */
    public Integer getExpiredQualificationCount(String kostenstellen) {
        Integer count = 0;
        try {
            StringBuilder url = new StringBuilder().append("?");
            url.append("DeviceID=").append(HttpUtils.urlEncode("'" + deviceId + "'")).append("&");
            url.append("LoadFromErfassung=true").append("&");
            url.append("LoadFromPlanung=true").append("&");
            url.append("BV=").append(HttpUtils.urlEncode("'" + kostenstellen.toString() + "'"));

            url = new StringBuilder().append(baseUrl).append("/GetGeraeteOnKostenstellenWithExpiredQualificationCount").append(url);
            HttpURLConnection connection = HttpUtils.openGetWithHeaders(url.toString(),30,this.deviceId,false);
            JSONObject jsonResults = HttpUtils.readJsonObject(connection);

            try {
                JSONObject jsonD = jsonResults.getJSONObject("d");
                count = jsonD.getInt("GetGeraeteOnKostenstellenWithExpiredQualificationCount");
                // keys() hands out a fresh iterator on each call, so removing its first key on
                // each pass empties the object without a concurrent modification.
                while ( jsonD.keys().hasNext() )
                    jsonD.remove(jsonD.keys().next());
            } catch (JSONException e)
            {
				if(e.getMessage() == "No value for d")
                {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				}
				Log.e(logTag, logPrefix + "JSON Exception GetGeraeteOnKostenstellenWithExpiredQualificationCount :" + e.getMessage());
			}
        } catch (WCFioException e) {
            if (e.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				e.printStackTrace();
				Log.e(logTag, logPrefix + "IOException GetGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + e.getMessage());				
			}
        } catch (Exception e) { Log.e(logTag, logPrefix + "Exception GetGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + e.getMessage()); }

        return count;
    }

    /**
     * Posts a delivery-note header and, on 201, stores the server's
     * ID_Materialerfassung_Lieferschein in the record. Any other status is logged and gives false.
     * Every exception, a malformed 201 body included, is rethrown as an IOException that carries
     * the network-error text.
     */
    boolean sendDeliveryNote(MaterialRecord record) throws IOException
    {
        StringBuilder url = new StringBuilder().append(baseUrl + "/Materialerfassung_Lieferschein?$format=json");
        int responseCode;

        try {
            JSONObject json = JsonPayloadBuilder.buildMaterialDeliveryObject(record,baseUrl);

            HttpURLConnection connection = HttpUtils.openPost(url.toString(), this.deviceId);
            responseCode = HttpUtils.postJsonObject(connection, json);

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                JSONObject jsonResults = HttpUtils.readJsonObject(connection);
                JSONObject d = jsonResults.getJSONObject("d");
                record.setCount(d.getInt("ID_Materialerfassung_Lieferschein"));
            } else {
                String details = HttpUtils.readErrorBody(responseCode, connection.getErrorStream());
                Log.e(logTag, logPrefix + details);
            }
        }
        catch (Exception e)
        {
            Log.e (logTag, logPrefix + e.getMessage());
            throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e.getMessage());
        }
        return responseCode == HttpURLConnection.HTTP_CREATED;
    }

    /**
     * Fetches one device transfer by its GUID, with its positions expanded, and returns the first
     * match parsed, or null when there is none. IOExceptions come back as a plain IOException with
     * only the message, so the caller sees no status code.
     */
    public Order getDeviceTransfer(UUID localId) throws IOException {
        StringBuilder url = new StringBuilder().append("?");

        url.append("$filter=").append(HttpUtils.urlEncode("ID_GeraeteTransfer eq (guid'" + localId + "')"));
        url.append("&$expand=tbl_Geraete_Transfer_Position");

        url = new StringBuilder().append(baseUrl).append("/Geraete_Transfer").append(url);

        try {
            HttpURLConnection connection = HttpUtils.openGet(url.toString(), this.deviceId);

            try {
                JSONArray results = HttpUtils.readResultsArray(connection);
                if (results.length() - 1 >= 0)
                    return parseTransfer(results.getJSONObject(0));
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d") {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
				Log.e(logTag, logPrefix + "JSON Exception getGeraeteTransferErfassung :" + e.getMessage());
            }
            HttpUtils.disconnectQuietly(connection);
        } catch (IOException e) {
			e.printStackTrace();
			Log.e(logTag, logPrefix + "IOException getGeraeteTransferErfassung exception:" + e.getMessage());
			throw new IOException(e.getMessage());
        }

        return null;
    }

    /**
     * Works in two steps. A record with count 0 is first created by a plain POST so it gets its
     * server ID; then its positions go out in one $batch request. If that POST does not return
     * 201, the count stays 0 and the batch is still sent.
     */
    boolean sendDeliveryNoteBatch(MaterialRecord record) throws IOException {
        StringBuilder url = new StringBuilder().append(this.baseUrl + "/Materialerfassung_Lieferschein?$format=json");
        try {
            JSONStringer jsonStr = JsonPayloadBuilder.buildMaterialDeliveryStringer(record, this.baseUrl);
            HttpURLConnection connection = HttpUtils.openPost(url.toString(), this.deviceId);
            int respCode = HttpURLConnection.HTTP_OK;

            if (record.getCount() == 0) {
                respCode = HttpUtils.postStringer(connection, jsonStr);
                if (respCode == HttpURLConnection.HTTP_CREATED) {
                    JSONObject jsonResults = HttpUtils.readJsonObject(connection);
                    JSONObject d = jsonResults.getJSONObject("d");
                    record.setCount(d.getInt("ID_Materialerfassung_Lieferschein"));
                }
            }

            // There are two independent boundaries: the outer one separates the batch parts, the
            // inner one the changeset that holds the write requests. Random UUIDs keep either from
            // appearing inside the payload.
            String boundary = UUID.randomUUID().toString();
            String changesetBoundary = UUID.randomUUID().toString();
            StringBuilder batch = new StringBuilder();

            try {

                // The batch goes over a new connection to the $batch endpoint; the header POST
                // above used a connection of its own.
                connection = HttpUtils.openBatch(this.baseUrl + "/$batch", boundary, this.deviceId);

                MultipartBatchBuilder builder = new MultipartBatchBuilder(this.baseUrl, this.host, this.port);
                batch.append("--" + boundary + MultipartBatchBuilder.newline)
                        .append(MultipartBatchBuilder.multipartContentType + changesetBoundary + MultipartBatchBuilder.newline + MultipartBatchBuilder.newline);

                BatchBody batchBody = builder.buildMaterialBatch(record, changesetBoundary);
                int totalCount = 0 + batchBody.getRequestCount();
                int batchResponseCode = HttpUtils.postBody(connection, batch.append(batchBody.getContent()).append(builder.buildBatchEnd(boundary,changesetBoundary)).toString());
                // A $batch request is accepted as a whole with 202. The result of each inner
                // request is in the response body and is checked below.
                if (batchResponseCode != HttpURLConnection.HTTP_ACCEPTED) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver) + HttpUtils.readErrorResponse(batchResponseCode, connection));
                } else {
                    String bodyStr = HttpUtils.readResponseBody(connection);
                    // The number of successful responses must match the number of requests put
                    // into the batch. -1 is logged as a duplicate GUID and still ends in true; any
                    // other mismatch ends in false.
                    int count = builder.countSuccessfulResponses(bodyStr);
                    if (count != totalCount) {
                        if (count == -1) {
                            Log.e(logTag, logPrefix +  "Update faile because of duplicate Guid:");
                        } else {
                            Log.e(logTag, logPrefix + "Transmit Error:" + bodyStr);
                            return false;
                        }
                    }
                    return true;
                }
            } catch (Exception e)
            {
                Log.e(logTag, logPrefix + e.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e.getMessage());
            }

        }
        catch (Exception e)
        {
            Log.e (logTag, logPrefix + e.getMessage());
            throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e.getMessage());
        }

    }


    /**
     * Collects the GUIDs of device transfers in which personalNr is recorder or acceptor. With a
     * date, only transfers changed since then whose last change was not made by personalNr are
     * listed.
     */
    public UUID[] getDeviceTransferIds(Date date, int personalNr) throws IOException {
        java.util.ArrayList<UUID> idlist = new java.util.ArrayList<UUID>();
        StringBuilder url = new StringBuilder();
        url.append("?$select=ID_GeraeteTransfer&");
        if ( date != null) {
            url.append("$filter=").append(HttpUtils.urlEncode("Datum_Aenderung ge " + HttpUtils.formatDateTimeUtc(date) + " and ID_PersonalNr_Aenderung ne " + String.valueOf(personalNr) + " and (ID_PersonalNr_Erfasser eq " + String.valueOf(personalNr) + " or ID_PersonalNr_Erfasser_Annahme eq " + String.valueOf(personalNr) + ")"));
        } else
            url.append("$filter=").append(HttpUtils.urlEncode("ID_PersonalNr_Erfasser eq " + String.valueOf(personalNr) + " or ID_PersonalNr_Erfasser_Annahme eq " + String.valueOf(personalNr)));

        url.append(" and BelegStatus ge 1");

        try {
            url = new StringBuilder().append(baseUrl).append("/Geraete_Transfer").append(url);

            HttpURLConnection connection = HttpUtils.openGet(url.toString(), this.deviceId);

            try {
                JSONArray results = HttpUtils.readResultsArray(connection);
                // A malformed ID_GeraeteTransfer throws IllegalArgumentException, which the JSON
                // catch does not take.
                for (Integer i =0; i<=results.length()-1; i++) {
                    JSONObject res = results.getJSONObject(i);
                    if (res != null)
                        idlist.add(UUID.fromString(res.getString("ID_GeraeteTransfer")));
                }
            } catch (JSONException e) { Log.e(logTag, logPrefix + "JSON Exception getBestellungStatus :" + e.getMessage()); }

            HttpUtils.disconnectQuietly(connection);
        } catch (IOException e) {
            Log.e(logTag, logPrefix + "IOException getBestellung Status exception:" + e.getMessage());
            throw new IOException(e.getMessage());
        }

        return idlist.toArray(new UUID[idlist.size()]);
    }

    /**
     * Posts a single MengenermittlungEinzelwerte row. The result is true only on 201, and false on
     * any other status or an exception.
     */
    boolean sendQuantityCalculation(Formula ci, int personalNr) {
        StringBuilder url = new StringBuilder().append(baseUrl + "/MengenermittlungEinzelwerte");

        try {
            JSONObject json = JsonPayloadBuilder.buildQuantityValueObject(ci,ci.evaluatedAt,personalNr);
            HttpURLConnection connection = HttpUtils.openPost(url.toString(), this.deviceId);
            int responseCode = HttpUtils.postJsonObject(connection, json);
            return responseCode == HttpURLConnection.HTTP_CREATED;
        } catch (Exception e) { Log.e(logTag, logPrefix + "SendMengenErmittlung :" + e.getMessage()); }

        return false;
    }

    /**
     * Loads the contacts changed since lastSyncDate, going by ADatum_K, or all active contacts
     * when it is null.
     */
    public ArrayList<AuftraggeberEntry> getContacts(Date lastSyncDate) throws IOException, JSONException {
        ArrayList<AuftraggeberEntry> contacts = new ArrayList<AuftraggeberEntry>();
        StringBuilder url = new StringBuilder();
        url.append("?");
        if (lastSyncDate != null) {
            url.append("$filter=").append(HttpUtils.urlEncode("ADatum_K ge " + HttpUtils.formatDate(lastSyncDate)));
        } else
            url.append("$filter=").append(HttpUtils.urlEncode("Aktiv eq true"));
        try {
            url = new StringBuilder().append(baseUrl).append("/Kontakte").append(url);
            HttpURLConnection connection = HttpUtils.openGet(url.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(connection);

            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    AuftraggeberEntry tmp = new AuftraggeberEntry();
                    JSONObject jsonContact = jsonArray.getJSONObject(i);

                    tmp.id = jsonContact.getInt("ID_Kontakt");
                    tmp.name = jsonContact.getString("Firma");
                    tmp.supplement = jsonContact.getString("Zusatz");
                    tmp.street = jsonContact.getString("Strasse");
                    tmp.city = jsonContact.getString("Ort");
                    tmp.district = jsonContact.getString("Ortsteil");
                    tmp.description = jsonContact.getString("Beschreibung");
                    tmp.postalCode = jsonContact.getString("Postleitzahl");
                    tmp.email = jsonContact.getString("Email");
                    tmp.phone = jsonContact.getString("Telefon");
                    tmp.active = jsonContact.getBoolean("Aktiv");
                    // Lieferant and KontaktArt are optional; without them, supplier and
                    // contactType keep their defaults.
                    if (jsonContact.has("Lieferant"))
                        tmp.supplier = jsonContact.getBoolean("Lieferant");

                    tmp.active = jsonContact.getBoolean("Aktiv");

                    // A KontaktArt that is null or not a number is ignored, so it does not fail
                    // the whole contact.
                    try {
                        if (jsonContact.has("KontaktArt"))
                            tmp.contactType = jsonContact.getInt("KontaktArt");
                    } catch (Exception e) {
                    }

                    contacts.add(tmp);
                    while (jsonContact.keys().hasNext())
                        jsonContact.remove(jsonContact.keys().next());
                }
            } catch (JSONException e) { if (e.getMessage().equals("No value for d"))
				{
					// Thrown as a plain IOException, this leaves the method directly, because the
					// catch below only handles WCFioException.
					throw new IOException(context.getString(R.string.error_Dataserver));
				}
				Log.e(logTag, logPrefix + "JSON Exception getKontakte:" + e.getMessage()); }
            HttpUtils.disconnectQuietly(connection);
        } catch (WCFioException e) {
            if (e.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				Log.e(logTag, logPrefix  + "IOException getKontakte ex:" + e.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e.getMessage() + e.getMessage());
            }
        }

        return contacts;
    }


    /**
     * Creates one Mengenermittlung header for the service item and then sends every value under
     * its ID. Each value's status is stored locally whether or not it was sent.
     */
    boolean sendQuantities(ArrayList<Formula> quantityList, ServiceItem volume) {
        boolean ok = true;
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(baseUrl + "/Mengenermittlung?$format=json");
        try {
            TimesheetRecord activity = AppState.getDatabase().findTimesheetRecord(volume.subId);

            JSONStringer serializer = JsonPayloadBuilder.buildMengenermittlungStringer(volume.catalogId, volume.name, baseUrl, activity.getStartDate(), activity.getId());
            HttpURLConnection connection = HttpUtils.openPost(sbUrl.toString(), deviceId);
            HttpUtils.postStringer(connection, serializer);
            JSONObject jsonRes = HttpUtils.readJsonObject(connection);
            int quantityId = jsonRes.getJSONObject("d").getInt("ID_Mengenermittlung");
            if (quantityId > 0) {
                int count = 0;
                for (Formula q : quantityList) {
                    // Each value gets scale set to the header ID and version set to its 1-based
                    // place in the list, so the values go out as 1, 2, 3 in list order, and
                    // reordering the list changes the numbers sent.
                    q.scale = quantityId;
                    count++;
                    q.version = count;
                    if (sendQuantityCalculation(q, activity.getId())) {
                        // mode becomes 1 only after a successful send. A failed value keeps its
                        // previous mode and makes the method return false.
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

    /**
     * Asks the server to create a placeholder cost-center document and returns its GUID. A JSON
     * error gives null; a result that is not a GUID throws IllegalArgumentException.
     */
    public UUID createCostCenterDocumentUuid(int costCenterId) throws IOException {
        UUID uuidKostenStelleDokument = null;
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append("?" +
                "DeviceID=" + HttpUtils.urlEncode(("'" + deviceId + "'")) +
                "&" +
                "ID_Kostenstelle=" + costCenterId);
        try {
            HttpURLConnection connection = HttpUtils.openGet(baseUrl +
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
            HttpUtils.disconnectQuietly(connection);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getKostenstelleDokumentUUID Status exception:" + ex.getMessage());
            throw new IOException(ex.getMessage());
        }
        return uuidKostenStelleDokument;
    }

    /**
     * Sends one hour recording and its dependent rows in a single $batch. An order with no server
     * ID is posted first on servers newer than 1.4.8; the batch is then sent whether or not that
     * worked.
     */
    public boolean sendEmployeeHours(HourRecording time, Activity2 department, DataSyncManager.StammdatenSyncTask progress) throws IOException {
        String boundary = UUID.randomUUID().toString();
        String boundaryBody = UUID.randomUUID().toString();
        StringBuilder sb = new StringBuilder();
        if (department != null) {
            // Orders without a server ID are transmitted first on newer server versions
            if (department.id <= 0 && AppState.getSettings().compareServerVersion("1.4.8") > 0 && sendOrder(department, time)) {
                // sendOrder stores the server's ID_Auftrag in department.minutes, and that is the
                // value persisted here together with status 1.
                AppState.getDatabase().updateActivityStatus(department.id, 1, department.minutes);
            }
            Log.d("bau-mobil", logPrefix + " Auftrag Send on ID:" + String.valueOf(department.id));
        }
        HttpURLConnection conn = null;
        try {
            MultipartBatchBuilder multipart = new MultipartBatchBuilder(baseUrl, host, port);
            sb.append("--" + boundary + MultipartBatchBuilder.newline);
            sb.append(MultipartBatchBuilder.multipartContentType + boundaryBody + MultipartBatchBuilder.newline + MultipartBatchBuilder.newline);
            int requestCount = 0;
            // The recording part exists only from server 1.7.405 on; older servers get the batch
            // without it.
            if (AppState.getSettings().compareServerVersion("1.7.405") >= 0) {
                BatchBody recordingBody = multipart.buildRecordingPart(time, boundaryBody);
                requestCount += recordingBody.getRequestCount();
                sb.append(recordingBody.getContent());
            }
            // Parts are added in a fixed order: activity, hours, equipment, attachments.
            // requestCount sums the requests each part contains, so the response can be checked
            // against it.
            BatchBody activityBody = multipart.buildActivityPart(time, boundaryBody, department);
            requestCount += activityBody.getRequestCount();
            sb.append(activityBody.getContent());
            // The cancel checks sit between the larger parts. Anything thrown there ends in the
            // catch below as an IOException.
            progress.checkCancelled();
            BatchBody hoursBody = multipart.buildHoursPart(time, boundaryBody, department);
            requestCount += hoursBody.getRequestCount();
            sb.append(hoursBody.getContent());
            progress.checkCancelled();
            BatchBody equipmentBody = multipart.buildEquipmentPart(time, boundaryBody, department);
            requestCount += equipmentBody.getRequestCount();
            sb.append(equipmentBody.getContent());
            BatchBody attachmentBody = multipart.buildAttachmentPart(time, boundaryBody, department);
            requestCount += attachmentBody.getRequestCount();
            sb.append(attachmentBody.getContent());
            sb.append(multipart.buildBatchEnd(boundary, boundaryBody));

            conn = HttpUtils.openBatch(baseUrl + "/$batch", boundary, deviceId);
            int statusCode = HttpUtils.postBody(conn, sb.toString());
            // The batch as a whole must be accepted with 202. Any other status becomes a
            // WCFioException here and, through the catch below, an IOException.
            if (statusCode != HttpURLConnection.HTTP_ACCEPTED) {
                String msg = HttpUtils.readErrorResponse(statusCode, conn);
                throw new WCFioException(context.getString(R.string.error_Dataserver) + msg);
            }

            String strResult = HttpUtils.readResponseBody(conn);
            int successCount = multipart.countSuccessfulResponses(strResult);
            // The method succeeds only when every request in the batch succeeded. A partial
            // success falls through to the log line and false.
            if (successCount == requestCount) {
                return true;
            }
            // -1 signals that the record already exists on the server
            if (successCount == -1) {
                if (time.getRecordUuid() != null) {
                    Log.e("bau-mobil", logPrefix + "Update fail because of duplicate Guid:" + time.getRecordUuid().toString());
                }
                return true;
            }
            Log.e("bau-mobil", logPrefix + "Transmit Error:" + strResult);
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + ex.getMessage());
            throw new IOException(context.getString(R.string.error_Dataserver_network_error) + " SendMitarbeiterStunden :"
                    + ex.getMessage() + ex.getStackTrace().toString());
        } finally {
            HttpUtils.disconnectQuietly(conn);
        }
        return false;
    }

    /**
     * Lists the locations on a project's cost centers. This method never throws: the
     * WCFioException raised for a missing d is caught by this method's own handler, so every
     * failure ends in a log line and the rows parsed so far.
     */
    public ArrayList<Summary> getCostCenterLocations(int id) {
        ArrayList<Summary> costCenters = new ArrayList<Summary>();
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append("?ID_Kostenstelle_Bauvorhaben=" + id);
            HttpURLConnection con = HttpUtils.openGetWithHeaders(baseUrl + "/GetStandorteOnBauvorhaben" + sbUrl, 30, deviceId, false);
            JSONArray array = HttpUtils.readResultsArray(con);
            try {
                for (int i = 0; i <= array.length() - 1; i++) {
                    Summary cost = new Summary();
                    JSONObject object = array.getJSONObject(i);
                    cost.id = object.getInt("ID_Kostenstelle");
                    cost.total = object.getInt("LastBauvorhaben");
                    cost.count = object.getInt("LastErfasser");
                    if (!object.isNull("Bezeichnung"))
                        cost.title = object.getString("Bezeichnung");
                    if (!object.isNull("Standort"))
                        cost.description = object.getString("Standort");
                    // active is true only for the cost-center kind "GE".
                    cost.active = object.getString("ID_Kostenstellen_Art").equals("GE");
                    cost.date = parseMsDate(object.getString("LastDatum"));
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                ex.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getKostenstellenStandorte exception:" + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "Exception getKostenstellenStandorte exception:" + ex.getMessage());
        }
        return costCenters;
    }

    /**
     * Creates a subcontractor record with a single POST. Both 201 and 202 count as created and
     * store the server's ID_Nachunternehmererfassung in entry.id. Any other status is logged and
     * gives false; an exception becomes an IOException.
     */
    boolean createSubcontractorRecord(NachunternehmerErfassung entry) throws IOException {
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(baseUrl + "/NachunternehmerErfassung?$format=json");
        try {
            HttpURLConnection c = HttpUtils.openPost(baseUrl + "/NachunternehmerErfassung", deviceId);
            JSONObject js = JsonPayloadBuilder.buildNachunternehmerErfassungObject(entry, baseUrl);
            int status = HttpUtils.postJsonObject(c, js);
            if (status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_ACCEPTED) {
                JSONObject jsonRes = HttpUtils.readJsonObject(c);
                int id_nunternehmererfassung = jsonRes.getJSONObject("d").getInt("ID_Nachunternehmererfassung");
                entry.id = id_nunternehmererfassung;
            } else {
                String msg = HttpUtils.readErrorResponse(status, c);
                Log.e("bau-mobil", logPrefix + msg);
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + e.getMessage());
            throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e.getMessage());
        }
    }

    /**
     * Like getCostCenterLocations, but filtered by the project string and the device. It also
     * never throws.
     */
    public ArrayList<Summary> getCostCenterLocationsForProject(String bauvorhaben) {
        ArrayList<Summary> costCenters = new ArrayList<Summary>();
        try {
            StringBuilder sbUrl = new StringBuilder();
            sbUrl.append("?" +
                    "DeviceID=" + HttpUtils.urlEncode(("'" + deviceId + "'")) +
                    "&" +
                    "BV=" + HttpUtils.urlEncode(("'" + bauvorhaben.toString() + "'")));
            HttpURLConnection con = HttpUtils.openGetWithHeaders(baseUrl + "/getKostenstellenStandorte" + sbUrl, 20, deviceId, false);
            JSONArray array = HttpUtils.readResultsArray(con);
            try {
                for (int i = 0; i <= array.length() - 1; i++) {
                    Summary cost = new Summary();
                    JSONObject object = array.getJSONObject(i);
                    cost.id = object.getInt("ID_Kostenstelle");
                    cost.total = object.getInt("LastBauvorhaben");
                    cost.count = object.getInt("LastErfasser");
                    if (!object.isNull("Bezeichnung"))
                        cost.title = object.getString("Bezeichnung");
                    if (!object.isNull("Standort"))
                        cost.description = object.getString("Standort");
                    cost.active = object.getString("ID_Kostenstellen_Art").equals("GE");
                    cost.date = parseMsDate(object.getString("LastDatum"));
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                ex.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getKostenstellenStandorte exception:" + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "Exception getKostenstellenStandorte exception:" + ex.getMessage());
        }
        return costCenters;
    }

    /**
     * Creates the record if needed and then sends its blob parts in a $batch. The IOException
     * raised by the inner handler is caught by the outer one, so every failure ends in false and
     * nothing is thrown.
     */
    boolean sendSubcontractorRecord(NachunternehmerErfassung entry) {
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(baseUrl + "/NachunternehmerErfassung?$format=json");
        try {
            MultipartBatchBuilder multipart = new MultipartBatchBuilder(baseUrl, host, port);
            JSONStringer js = JsonPayloadBuilder.buildNachunternehmerErfassungStringer(entry, baseUrl);

            // Create the record first when it has no server ID yet
            if (entry.id == 0) {
                HttpURLConnection c = HttpUtils.openPost(sbUrl.toString(), deviceId);
                int status = HttpUtils.postStringer(c, js);
                // If creation fails, entry.id stays 0 and the batch below is still sent.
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
                conn = HttpUtils.openBatch(baseUrl + "/$batch", boundary, deviceId);

                sb.append("--" + boundary).append(MultipartBatchBuilder.newline);
                sb.append(MultipartBatchBuilder.multipartContentType + boundaryBody).append(MultipartBatchBuilder.newline).append(MultipartBatchBuilder.newline);
                BatchBody blobBody = multipart.buildSubcontractorPart(entry, boundaryBody);
                requestCount += blobBody.getRequestCount();
                sb.append(blobBody.getContent());

                sb.append(multipart.buildBatchEnd(boundary, boundaryBody));
                int statusCode = HttpUtils.postBody(conn, sb.toString());
                if (statusCode != HttpURLConnection.HTTP_ACCEPTED) {
                    String msg = HttpUtils.readErrorResponse(statusCode, conn);
                    WCFioException e = new WCFioException(context.getString(R.string.error_Dataserver) + msg);
                    throw e;
                }

                String strResult = HttpUtils.readResponseBody(conn);
                int successCount = multipart.countSuccessfulResponses(strResult);
                // All parts must succeed. A -1 from countSuccessfulResponses is not treated
                // specially here and ends in false.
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
        return false;
    }

    /**
     * Loads the service items of one project changed since timestamp. Summe_Menge, Summe_Stunden
     * and Kalk_MA_Stunden are optional and may be null; when absent or null, the field keeps its
     * default.
     */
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
            HttpURLConnection con = HttpUtils.openGet(baseUrl + "/getLeistungsVerzeichnis" + sbUrl, deviceId);
            JSONArray array = HttpUtils.readResultsArray(con);
            try {
                for (int i = 0; i <= array.length() - 1; i++) {
                    Voucher voucher = new Voucher();
                    JSONObject object = array.getJSONObject(i);
                    voucher.id = object.getInt("ID");
                    voucher.title = object.getString("Bezeichnung");
                    voucher.number = object.getString("Positionsnummer");
                    voucher.code = object.getString("PosNr_Gesamt");
                    voucher.projectId = object.getInt("ID_Kostenstelle_Bauvorhaben");
                    voucher.groupId = object.getInt("IDParent");
                    voucher.description = object.getString("Text");
                    voucher.netAmount = object.getDouble("Einzelpreis");
                    voucher.type = object.getString("ID_Schluessel_Art");
                    voucher.customerId = object.getInt("ID_Schluessel_LV_Einheit");
                    voucher.supplierId = object.getInt("ID_Schluessel_VA_Einheit");
                    voucher.grossAmount = object.getDouble("LV_Menge");
                    voucher.taxAmount = object.getDouble("VA_Menge");
                    if (object.has("ID_LV"))
                        voucher.itemCount = object.getInt("ID_LV");

                    if (object.has("Summe_Menge")) {
                        if (!object.isNull("Summe_Menge")) {
                            voucher.minValue = object.getDouble("Summe_Menge");
                        }
                    }
                    if (object.has("Summe_Stunden")) {
                        if (!object.isNull("Summe_Stunden")) {
                            voucher.maxValue = object.getDouble("Summe_Stunden");
                        }
                    }
                    if (object.has("Kalk_MA_Stunden")) {
                        if (!object.isNull("Kalk_MA_Stunden")) {
                            voucher.totalAmount = object.getDouble("Kalk_MA_Stunden");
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
            HttpUtils.disconnectQuietly(con);
        } catch (WCFioException ex) {
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.d("bau-mobil", logPrefix + "IOException LeistungVerzeichnis ex:" + ex.getStackTrace().toString());
                Log.e("bau-mobil", logPrefix + "IOException LeistungVerzeichnis ex:" + ex.getMessage());
                // A 404 gives the items read so far; any other status becomes an IOException with
                // the network-error text.
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return items;
    }

    /**
     * Merges the signature image into the existing document with that GUID. An OData MERGE answers
     * 204 No Content on success. Every other status is logged and gives false, and exceptions, a
     * null uuid among them, also give false.
     */
    public boolean sendSignature(Bitmap bitmapSig, String strName, UUID uuid) {
        try {
            String endPoint = String.format("%s/Kostenstelle_Dokumente(guid'%s')", baseUrl, uuid.toString());
            JSONStringer serializer = JsonPayloadBuilder.buildDocumentImageStringer(bitmapSig, strName, uuid, baseUrl);
            HttpURLConnection con = HttpUtils.openMerge("" + endPoint, deviceId);
            int status = HttpUtils.postStringer(con, serializer);
            if (status == HttpURLConnection.HTTP_NO_CONTENT)
                return true;
            else {
                String msg = HttpUtils.readErrorResponse(status, con);
                Log.e("bau-mobil", logPrefix + msg);
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "SendSignature:" + ex.getMessage());
        }
        return false;
    }

    /**
     * From 1.8.104 on, servers are asked through a function that takes language and date; older
     * servers through the entity set with an OData filter. Without a timestamp, the function call
     * carries no date and no Aktiv condition, while the entity set is limited to Aktiv eq true.
     */
    public ArrayList<Selection> getServiceTypeGroups(Date timestamp) throws IOException, JSONException {
        ArrayList<Selection> types = new ArrayList<>();
        StringBuilder sbParas = new StringBuilder();
        sbParas.append("?");
        if (timestamp != null) {
            sbParas.append("$filter=");
            sbParas.append(HttpUtils.urlEncode(("Datum_A ge " + HttpUtils.formatDate(timestamp))));
        } else {
            sbParas.append("$filter=");
            sbParas.append(HttpUtils.urlEncode("Aktiv eq true"));
        }

        StringBuilder sbUrl = new StringBuilder();
        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
            sbUrl.append(baseUrl)
                    .append("/getLeistungsartengruppen")
                    .append("?")
                    .append(HttpUtils.languageQuery());
            if (timestamp != null) {
                sbUrl.append("&")
                        .append("datum=")
                        .append(HttpUtils.encodedDate(timestamp));
            }
        } else {
            sbUrl.append(baseUrl)
                    .append("/Leistungsartengruppen")
                    .append(sbParas);
        }


        try {
            HttpURLConnection con = HttpUtils.openGet(sbUrl.toString(), deviceId);
            JSONArray array = HttpUtils.readResultsArray(con);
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
                        object.remove(object.keys().next());
                    }
                }
            } catch (JSONException eJson) {
                if (eJson.getMessage().equals("No value for d"))
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                else
                    Log.e("bau-mobil", logPrefix + "JSON Exception getLeistungsArtGruppee:" + eJson.getMessage());
            }
            HttpUtils.disconnectQuietly(con);
        } catch (WCFioException ex) {
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getLeistungsArtGruppee ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return types;
    }

    /**
     * Posts a single Stundenerfassung row. The result is true on 201, or on a 500 whose body names
     * the primary key; every other outcome gives false. The connection is closed in every case.
     */
    public boolean sendTimeRecord(HourRecording time, Activity2 department, DataSyncManager.StammdatenSyncTask progress) {
        HttpURLConnection conn = null;
        try {
            conn = HttpUtils.openPost(baseUrl + "/Stundenerfassung", deviceId);
            JSONObject js = JsonPayloadBuilder.buildStundenerfassungObject(time, department, baseUrl);
            int statusCode = HttpUtils.postJsonObject(conn, js);
            if (statusCode == HttpURLConnection.HTTP_CREATED) {
                return true;
            } else {
                String errmsg = HttpUtils.readErrorBody(statusCode, conn.getErrorStream());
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
            HttpUtils.disconnectQuietly(conn);
        }
        return false;
    }

    /**
     * Same version split as getServiceTypeGroups: the function getLeistungsarten from 1.8.104 on,
     * the entity set Leistungsarten with an OData filter before.
     */
    public ArrayList<ServiceType> getServiceTypes(Date timestamp) throws IOException, JSONException {
        ArrayList<ServiceType> types = new ArrayList<>();
        StringBuilder sbParas = new StringBuilder();
        sbParas.append("?");

        if (timestamp != null) {
            sbParas.append("$filter=");
            sbParas.append(HttpUtils.urlEncode(("ADatum_L ge " + HttpUtils.formatDate(timestamp))));
        } else {
            sbParas.append("$filter=");
            sbParas.append(HttpUtils.urlEncode("Aktiv eq true"));
        }

        StringBuilder sbUrl = new StringBuilder();
        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
            sbUrl.append(baseUrl)
                    .append("/getLeistungsarten")
                    .append("?")
                    .append(HttpUtils.languageQuery());
            if (timestamp != null) {
                sbUrl.append("&")
                        .append("datum=")
                        .append(HttpUtils.encodedDate(timestamp));
            }
        } else {
            sbUrl.append(baseUrl)
                    .append("/Leistungsarten")
                    .append(sbParas);
        }
        try {
            HttpURLConnection connection = HttpUtils.openGet(sbUrl.toString(), deviceId);
            JSONArray array = HttpUtils.readResultsArray(connection);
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
            HttpUtils.disconnectQuietly(connection);
        } catch (WCFioException ex) {
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getLeistungsArten ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return types;
    }

    /**
     * Posts a workshop order. 201, 204 and 404 all count as success; any other status, or an
     * exception, gives false.
     */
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

    /**
     * Loads the units of measure changed since changedate, or all active ones when it is null. A
     * 404 gives an empty list; other server errors become an IOException.
     */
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
                        obj.remove(obj.keys().next());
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
            if (ex.statusCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getMengenEinheiten ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        return list;
    }

    /**
     * Posts an allowance record tied to its timesheet. A worked case: the first pass has status 0
     * and a duration of 30, so the UUID is sent. A 500 answer leads to a second pass without it,
     * and a 201 there gives true. A duration of 0 drops the UUID already on the first pass.
     */
    public boolean sendAllowanceRecord(Zulagenerfassung record) {
        StringBuilder url = new StringBuilder();
        JSONStringer w;
        int status = 0;
        boolean isOK = false;
        int count = 0;


        url.append(baseUrl + "/Zulagenerfassung?$format=json");
        app.data.BaumobilDao database = AppState.getDatabase();
        TimesheetRecord timesheet = database.findTimesheetRecord(record.stundenErfassungId);
        // at most two attempts; the retry after a server error goes without the UUID
        while ((status != HttpURLConnection.HTTP_CREATED) && (count <= 1)) {
            try {
                // A missing timesheet throws here on the first pass, and the method ends in false.
                UUID timesheetUuid = timesheet.getUuid();
                if ((status == HttpURLConnection.HTTP_INTERNAL_ERROR) || (timesheet.getDuration() == 0)) {
                    timesheetUuid = null;
                }
                w = JsonPayloadBuilder.buildZulagenerfassungStringer(record, baseUrl, timesheet.getStartDate(), timesheet.getWorkedMinutes(), timesheetUuid);
                count++;
                HttpURLConnection con = HttpUtils.openPost(url.toString(), deviceId);
                status = HttpUtils.postBody(con, w.toString());

                // The error body is logged only on the second attempt, and not for a 500.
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

    /**
     * Loads one characteristic, found under d.getMerkmal. Text fields are read here without isNull
     * checks, so a JSON null arrives as the text "null". JSONExceptions are not caught and reach
     * the caller. A 404 gives null.
     */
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
            info.note = obj.getString("DokumentName");
            info.amount = obj.getDouble("Wert_Zahl");
            info.dueAt = parseMsDate(obj.getString("Wert_Datum"));
            info.code = obj.getString("Wert_Text");
            info.createdAt = parseMsDate(obj.getString("Gueltig_Von"));
            info.updatedAt = parseMsDate(obj.getString("Gueltig_Bis"));
            info.label = obj.getString("Zusatzeingabe");
            info.pinned = obj.getBoolean("HasDocument");
            info.level = obj.getInt("Q_Typ");
            info.mime = obj.getString("Referenz_Bezeichnung");
            info.unit = obj.getString("ID_Schluessel_Referenz_Art");
            info.readOnly = obj.getBoolean("InContainer");

            while (obj.keys().hasNext()) {
                obj.remove(obj.keys().next());
            }

            System.gc();
            HttpUtils.disconnectQuietly(con);
        } catch (de.bravonor.wcfclient.WCFioException ex) {
            if (ex.statusCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.d("bau-mobil", logPrefix + "IOException getMerkmal ex:" + ex.getStackTrace().toString());
                Log.e("bau-mobil", logPrefix + "IOException getMerkmal ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return info;
    }

    /**
     * The request runs on an AsyncTask because Android forbids network access on the main thread,
     * and get() then blocks the caller until it finishes. On the default serial executor the task
     * waits behind any other AsyncTask still running, and the caller waits with it. A 404 counts
     * as success; any other failure is passed back as text and thrown as a WCFioException.
     */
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
                    // The response is read only to complete the call; its content is not used.
                    HttpUtils.readJsonObject(HttpUtils.openGetWithHeaders(baseUrl + "/SetUpdateFlag",  3, deviceId, false));
                } catch (de.bravonor.wcfclient.WCFioException ex) {
                    if (ex.statusCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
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
                        obj.remove(obj.keys().next());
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
            if (ex.statusCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getMengenEinheiten ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        return list;
    }

    /**
     * Sends the device IDs to add to and to remove from a container, and returns the container's
     * resulting device list. Both lists travel as quoted strings: an empty string is sent as '', a
     * null one as the text 'null'.
     */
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
                        obj.remove(obj.keys().next());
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
            if (ex.statusCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getContainerGeraete ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        return list;
    }

    /**
     * Loads the characteristics of a cost center, including the container ones when withContainer
     * is true. The optional text fields are null-checked here and keep their defaults when null.
     */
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
                        info.note = obj.getString("DokumentName");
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
                    info.unit = obj.getString("ID_Schluessel_Referenz_Art");
                    info.readOnly = obj.getBoolean("InContainer");
                    Log.d("bau-mobil", logPrefix + " " + String.valueOf(info.kind) + " - " + info.name + " - " + info.label);
                    list.add(info);
                    while (obj.keys().hasNext()) {
                        obj.remove(obj.keys().next());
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
            if (ex.statusCode != java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                Log.d("bau-mobil", logPrefix + "IOException getMerkmale ex:" + ex.getStackTrace().toString());
                Log.e("bau-mobil", logPrefix + "IOException getMerkmale ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return list;
    }

    /**
     * Sets one field of a cost center on the server and returns the server's boolean answer. A
     * JSON error gives false. Any other exception is rethrown as a plain Exception that carries
     * only the message.
     */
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

    /**
     * Fetches one employee by personnel number. With several rows the last one wins; with none the
     * result is null. Errors are logged and never thrown.
     */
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
                    employee.id = jsonEmployee.getInt("ID_PersonalNr");
                    employee.firstName = jsonEmployee.getString("Vorname");
                    employee.phone = jsonEmployee.getString("TelefonMobil");
                    employee.privatePhone = jsonEmployee.getString("TelefonPrivat");
                    employee.bauleiter = jsonEmployee.getBoolean("Bauleiter");
                    // Aktiv is numeric on this entity, and 1 means active.
                    employee.active = (jsonEmployee.getInt("Aktiv") == 1);
                    employee.groupLeader = jsonEmployee.getBoolean("GruppenLeiter");
                    employee.commercial = jsonEmployee.getBoolean("Gewerblich");
                    if(jsonEmployee.has("ALT_IDErfasser")) {
                        employee.altRecorderId = jsonEmployee.getInt("ALT_IDErfasser");
                    }
                    employee.groupId = jsonEmployee.getInt("MitarbeiterGruppeID");
                    if(jsonEmployee.has("ID_PersonalNr_ext") && !jsonEmployee.isNull("ID_PersonalNr_ext")) {
                        employee.externalId = jsonEmployee.getString("ID_PersonalNr_ext");
                    }
                    while (jsonEmployee.keys().hasNext()) {
                        jsonEmployee.remove(jsonEmployee.keys().next());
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getMitarbeiter ex:" + ex.getMessage());
            }
        } catch (Exception ex2) {
            exception = ex2;
            Log.e("bau-mobil", logPrefix + "Exception getMitarbeiter ex:" + exception.getMessage());
        }
        return employee;
    }

    /**
     * Writes a counter reading for a cost center. The value is sent with exactly two decimals and
     * no grouping: 12345.678 becomes 12345.68, and 7 becomes 7.00. A JSON error gives false; any
     * other exception is rethrown as a plain Exception.
     */
    public boolean setMileageOperatingHours(Integer centerId, java.util.Date date, double value) throws Exception {
        HttpURLConnection con = null;
        boolean isOK = true;
        JSONObject tempObj;
        StringBuilder url = new StringBuilder();
        // Locale.US keeps the decimal separator a dot, even on devices set to a locale that uses a
        // comma.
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

    /**
     * Loads the absences of active employees between the two dates, with MaxRecs limiting the rows
     * to 5000. IOExceptions are rethrown with the message only; a JSON error returns the rows kept
     * so far.
     */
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
                        absence.employee = state.AppState.getDatabase().getEmployee(jObjRow.getInt("PersNr"));
                        absence.label = jObjRow.getString("ID_Stundenart");
                        absence.date = parseMsDate(jObjRow.getString("AbwesendVon"));
                        absence.endDate = parseMsDate(jObjRow.getString("AbwesendBis"));
                        app.model2.Employee emp = absence.employee;
                        // only commercial employees, optionally limited to one personal number
                        if (emp.commercial && (personalNr == 0 || emp.id == personalNr)) {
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

    /**
     * Asks the update service for a newer version and returns its version ID, or 0 when none was
     * found or the check failed. Whenever getInstallerPackage reports an installer, the method
     * returns -1 instead, even after a successful check.
     */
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
            // getServerVersion runs inside a try that only handles NameNotFoundException, so its
            // IOException leaves the method before the update service is asked. Called with null,
            // it returns the full version text, build part included.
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
            String strUrl = AppState.getSettings().getUpdateServiceUrl() + "/checkUpdate" + urlParams.toString(); //Check Update
            // This connection is opened with the summary's device ID, while the ID parameter above
            // carries this client's. The timeout is 3.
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

    /**
     * Loads the employees changed since the date, going by ADatum_M, or all active ones. Aktiv is
     * numeric on this entity, hence "ge 1" here where other entities use "eq true".
     */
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
                    emp.name = jObjRow.getString("Name");
                    emp.id = jObjRow.getInt("ID_PersonalNr");
                    emp.firstName = jObjRow.getString("Vorname");
                    emp.phone = jObjRow.getString("TelefonMobil");
                    emp.privatePhone = jObjRow.getString("TelefonPrivat");
                    emp.bauleiter = jObjRow.getBoolean("Bauleiter");
                    emp.active = jObjRow.getInt("Aktiv") == 1;
                    emp.groupLeader = jObjRow.getBoolean("GruppenLeiter");
                    emp.commercial = jObjRow.getBoolean("Gewerblich");
                    if (jObjRow.has("ALT_IDErfasser")) {
                        emp.altRecorderId = jObjRow.getInt("ALT_IDErfasser");
                    }
                    emp.groupId = jObjRow.getInt("MitarbeiterGruppeID");
                    if (jObjRow.has("ID_PersonalNr_ext")) {
                        if (!jObjRow.isNull("ID_PersonalNr_ext")) {
                            emp.externalId = jObjRow.getString("ID_PersonalNr_ext");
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
                        jObjRow.remove(jObjRow.keys().next());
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
                        jObjRow.remove(jObjRow.keys().next());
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

    /**
     * Reloads the driver assignments for the planning record's date and recorder. Without a
     * recordDate nothing happens and the list is left as it is. With one, the list is cleared
     * before the request, so a failed request leaves it empty.
     */
    void loadPlanningDrivers() throws IOException {

        StringBuilder urlParams = new StringBuilder();
        HttpURLConnection conn = null;

        // build Querystring parms for download_url
        urlParams.append("?");
        if (state.AppState.planningRecord.recordDate != null) {
            urlParams.append("$filter=");
            urlParams.append(HttpUtils.urlEncode("Datum eq "
                    + HttpUtils.formatDateAtMidnight(state.AppState.planningRecord.recordDate)
                    + " and ID_PersonalNr_Erfasser eq "
                    + String.valueOf(state.AppState.planningRecord.getEmployeeCountValue())));
            state.AppState.planningRecord.getVehicles().clear();
            try {
                conn = HttpUtils.openGet(baseUrl + "/Planung_Fahrer" + urlParams.toString(), deviceId);
                try {
                    JSONArray response = HttpUtils.readResultsArray(conn);
                    for (int i = 0; i <= (response.length() - 1); i++) {
                        JSONObject jObjRow = response.getJSONObject(i);
                        int iKSTIDBV = jObjRow.getInt("ID_Kostenstelle_Bauvorhaben");
                        int iKTSIDFZ = jObjRow.getInt("ID_Kostenstelle_Fahrzeug");
                        int iKSTIDFA = jObjRow.getInt("ID_PersonalNr_Fahrer");
                        // The cost center is looked up plainly, then as "GE", then as "FA". A row
                        // whose cost center none of these finds is skipped with an info log.
                        CostCenter ksBV = state.AppState.getDatabase().getCostCenter(iKSTIDBV);
                        if (ksBV == null || ksBV.getId() <= 0) {
                            ksBV = state.AppState.getDatabase().getCostCenter(iKSTIDBV, "GE");
                            if (ksBV == null || ksBV.getId() <= 0) {
                                ksBV = state.AppState.getDatabase().getCostCenter(iKSTIDBV, "FA");
                            }
                        }
                        if (ksBV != null && ksBV.getId() > 0) {
                            Assignment zuordnung = new Assignment(iKTSIDFZ, ksBV, iKSTIDFA, 0);
                            state.AppState.planningRecord.getVehicles().add(zuordnung);
                            // ratio is set after the add; the list holds the same object, so the
                            // value ends up in it.
                            zuordnung.ratio = jObjRow.getDouble("Fahrtzeit");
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


    /**
     * Reloads the planned device times. Rows come ordered by device and then by start, so each
     * device's entries are numbered 0, 1, 2 in start order.
     */
    void loadPlanningDevices() throws IOException {


        StringBuilder urlParams = new StringBuilder();
        HttpURLConnection conn = null;

        // build Querystring parms for download_url
        urlParams.append("?");
        if (state.AppState.planningRecord.recordDate != null) {
            urlParams.append("$filter=");
            urlParams.append(HttpUtils.urlEncode("Datum eq "
                    + HttpUtils.formatDateAtMidnight(state.AppState.planningRecord.recordDate)
                    + "and ID_PersonalNr_Erfasser eq "
                    + String.valueOf(state.AppState.planningRecord.getEmployeeCountValue())))
                    .append("&")
                    .append("$orderby=ID_Kostenstelle_Geraet,Beginn");
            state.AppState.planningRecord.getDevices().clear();
            try {
                conn = HttpUtils.openGet(baseUrl + "/Planung_Geraet" + urlParams.toString(), deviceId);
                try {
                    JSONArray response = HttpUtils.readResultsArray(conn);
                    for (int i = 0; i <= (response.length() - 1); i++) {
                        JSONObject jObjRow = response.getJSONObject(i);
                        int iKSTIDBV = jObjRow.getInt("ID_Kostenstelle_Bauvorhaben");
                        // Same three-step cost-center lookup as for the drivers.
                        CostCenter ksBV = state.AppState.getDatabase().getCostCenter(iKSTIDBV);
                        if (ksBV == null || ksBV.getId() <= 0) {
                            ksBV = state.AppState.getDatabase().getCostCenter(iKSTIDBV, "GE");
                            if (ksBV == null || ksBV.getId() <= 0) {
                                ksBV = state.AppState.getDatabase().getCostCenter(iKSTIDBV, "FA");
                            }
                        }
                        if (ksBV != null && ksBV.getId() > 0) {
                            app.model.ActivityHelper aufgabe = new app.model.ActivityHelper(state.AppState.getSettings().getEmployeeId(), ksBV, jObjRow.getString("ID_Schluessel_Stundenart"), -1);
                            int iKSTIDGE = jObjRow.getInt("ID_Kostenstelle_Geraet");
                            app.model2.DeviceTimesheet geraet;
                            // There is one DeviceTimesheet per device ID: the first row creates
                            // it, and later rows append to it.
                            if (!state.AppState.planningRecord.getDevices().containsId(iKSTIDGE)) {
                                geraet = new DeviceTimesheet(iKSTIDGE, 0);
                                state.AppState.planningRecord.getDevices().add(geraet);
                            } else {
                                geraet = (DeviceTimesheet) state.AppState.planningRecord.getDevices().findById(iKSTIDGE);
                            }
                            Calendar.getInstance();
                            app.model.TimeOfDay von =parseTimeOfDay(jObjRow.getString("Beginn"));
                            app.model.TimeOfDay bis=parseTimeOfDay(jObjRow.getString("Ende"));
                            app.model.TimeOfDay stillstand = new app.model.TimeOfDay(jObjRow.getDouble( "Stillstand"));
                            TimeEntry zeitEintrag = new TimeEntry(geraet.entries.size(), von, bis, stillstand,
                                    aufgabe, iKSTIDGE, 0, -1);
                            geraet.entries.add(zeitEintrag);
                        } else {
                            Log.i(LOG_TAG, logPrefix + " unbekannte Kostenstelle :" + String.valueOf(iKSTIDBV));
                        }

                        // key leeren um Speicher zu reduzieren
                        while (jObjRow.keys().hasNext()) {
                            jObjRow.remove(jObjRow.keys().next());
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

    /**
     * Loads the planning rows of one vehicle or one device between two dates and merges them into
     * ranges. Rows come sorted by date and then by site.
     */
    public ArrayList<FeatureQuery> getPlanningDeviceList(FeatureQuery query) throws IOException {
        StringBuilder urlParams = new StringBuilder();
        HttpURLConnection conn = null;
        urlParams.append("?");
        urlParams.append("$filter=");

        FeatureQuery currentRange =null;
        ArrayList<FeatureQuery> ranges = new ArrayList<FeatureQuery>();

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
                    FeatureQuery row = new FeatureQuery();
                    JSONObject jObjRow = response.getJSONObject(i);
                    row.siteCostCenterId = jObjRow.getInt("ID_Kostenstelle_Bauvorhaben");
                    row.fromDate = parseMsDate(jObjRow.getString("Datum"));
                    row.recorderId = jObjRow.getInt("ID_PersonalNr_Erfasser");
                    // key leeren um Speicher zu reduzieren
                    while (jObjRow.keys().hasNext()) {
                        jObjRow.remove(jObjRow.keys().next());
                    }
                    // consecutive rows of the same site and recorder are merged into one date range
                    if (currentRange == null) {
                        currentRange = new FeatureQuery(row);
                    } else {
                        // Only site and recorder are compared, not whether the dates are adjacent.
                        // Rows (day 1, A), (day 2, A), (day 3, B), (day 4, A) give the ranges A
                        // day 1–2, B day 3 and A day 4. A on day 1 and day 5 with nothing in
                        // between gives one range, day 1–5.
                        if (row.siteCostCenterId == currentRange.siteCostCenterId && row.recorderId == currentRange.recorderId) {
                            currentRange.toDate = row.fromDate;
                        } else {
                            ranges.add(currentRange);
                            currentRange = new FeatureQuery(row);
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
            // The range still open after the last row is added here; without this step the last
            // range would be lost. No rows at all give an empty list.
            if (currentRange != null) {
                ranges.add(currentRange);
            }
            return ranges;
        } catch (IOException ex) {
            Log.e(LOG_TAG,logPrefix +"IOException getPlanungGeraeteList exception:" + ex.getMessage());
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Loads the articles changed since the date, or all active ones.
     */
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
                    art.name = jObjRow.getString("Bezeichnung");
                    art.groupId = jObjRow.getInt("ID_Artikel_Gruppe");
                    art.subgroupId = jObjRow.getInt("ID_Artikel_Untergruppe");
                    art.articleNumber = jObjRow.getInt("Artikelnummer");
                    art.costType = jObjRow.getString("Kostenart");
                    art.price = jObjRow.getDouble("Listenpreis");
                    art.unitId = jObjRow.getInt("ID_Schluessel_Mengeneinheit");
                    art.active = jObjRow.getBoolean("Aktiv");
                    // Status, Verfuegbar_Ab, Beschreibung and Externer_Schluessel are read only
                    // when VerfuegbarFuer is present.
                    if (jObjRow.has("VerfuegbarFuer")) {
                        art.verfuegbarFuer = jObjRow.getInt("VerfuegbarFuer");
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
                        // A HasDokument that is null or not a number leaves hasDocument at its
                        // default.
                        try {
                            art.hasDocument = jObjRow.getInt("HasDokument") > 0;
                        }
                        catch (Exception ex)
                        {

                        }
                    }

                    if (jObjRow.has("Mini_thumbnail")) {
                        // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which
                        // the JSON catch does not take.
                        art.miniThumbnail = Base64.decode(jObjRow.getString("Mini_thumbnail"), Base64.DEFAULT);
                    }

                    resultlist.add(art);
                    // key leeren um Speicher zu reduzieren
                    while (jObjRow.keys().hasNext()) {
                        jObjRow.remove(jObjRow.keys().next());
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

	/**
	 * Reloads the remarks per cost center for the planning date. The list is cleared first, and a
	 * later row for the same cost center overwrites the earlier remark.
	 */
	void loadPlanningRemarks() throws IOException {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection urlConnection = null;
		sb.append("?");

		if (AppState.planningRecord.recordDate != null) {
			sb.append("$filter=");
			String filter = "Datum eq "
					+ HttpUtils.formatDateAtMidnight(AppState.planningRecord.recordDate)
					+ " and ID_PersonalNr_Erfasser eq "
					+ String.valueOf(AppState.planningRecord.getEmployeeCountValue());
			sb.append(HttpUtils.urlEncode(filter));
			AppState.planningRecord.getVehicleAssignments().clear();

			try {
				String endpoint = baseUrl + "/Planung_Bemerkung" + sb.toString();
				urlConnection = HttpUtils.openGet(endpoint, deviceId);

				try {
					JSONArray results = HttpUtils.readResultsArray(urlConnection);
					int count = results.length();

					for (int i = 0; i <= count - 1; i++) {
						JSONObject zeile = results.getJSONObject(i);
						CostCenter c = null;
						int kstID = zeile.getInt("ID_Kostenstelle");
						c = AppState.getDatabase().getCostCenter(kstID);

						// Try the other cost center lookups when the first one finds none
						if (c == null || (c != null && c.getId() <= 0)) {
							c = AppState.getDatabase().getCostCenter(kstID);

							if (c == null || (c != null && c.getId() <= 0))
								c = AppState.getDatabase().getCostCenter(kstID);
						}

						if (c != null && c.getId() > 0) {

							PlanningRemark bemerkung;

							if (!AppState.planningRecord.getVehicleAssignments().containsId(kstID)) {
								bemerkung = new PlanningRemark(kstID);
								AppState.planningRecord.getVehicleAssignments().add(bemerkung);
							} else {
								bemerkung = (PlanningRemark)AppState.planningRecord.getVehicleAssignments().findById(kstID);
							}
							bemerkung.note = zeile.getString("Bemerkung");
						} else {
							Log.i("bau-mobil", logPrefix + " unbekannte Kostenstelle :"
									+ String.valueOf(kstID));
						}

						while (zeile.keys().hasNext()) {
							zeile.remove(zeile.keys().next());
						}
					}
				} catch (JSONException ex) {
					if ("No value for d".equals(ex.getMessage())) {
						throw new WCFioException(context.getString(R.string.error_Dataserver));
					} else {
						Log.e("bau-mobil", logPrefix + "JSON Exception getPlanungGeraete :"
								+ ex.getMessage());
					}
				}

				HttpUtils.disconnectQuietly(urlConnection);
			} catch (IOException ex) {
				ex.printStackTrace();
				Log.e("bau-mobil", logPrefix + "IOException getPlanungGeraete exception:"
						+ ex.getMessage());
				throw new IOException(ex.getMessage());
			}
		}
	}

	public ArrayList<ArtikelDokument> fetchArticleDocuments(
      int articleId) throws IOException, JSONException {

		ArrayList<ArtikelDokument> docs = new ArrayList<ArtikelDokument>();
		StringBuilder endpoint = new StringBuilder();

		if (AppState.getSettings()
				.compareServerVersion("1.9.800.77") >= 0) {
			endpoint.append("Artikel_Dokumente_View?$filter=ID_Artikel");
			endpoint.append(HttpUtils.urlEncode(" eq "));
			endpoint.append(articleId);
		} else {
			endpoint.append("tbl_Artikel(");
			endpoint.append(articleId);
			endpoint.append(")/tbl_Artikel_Dokumente?$select=ID,ID_Artikel,DokumentType,Mini_thumbnail,ImageOrientation,Datum_Aenderung");
		}

		try {
			HttpURLConnection urlConnection = HttpUtils.openGet(baseUrl + "/" + endpoint, deviceId);
			JSONArray results = HttpUtils.readResultsArray(urlConnection);

			try {
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					ArtikelDokument d = new ArtikelDokument();
					JSONObject zeile = results.getJSONObject(i);

					d.id = UUID.fromString(zeile.getString("ID"));
					d.articleId = zeile.getInt("ID_Artikel");
					d.changedAt = parseMsDate(zeile.getString("Datum_Aenderung"));

					// DokumentType and the orientation are read only for rows that have a
					// thumbnail; other rows keep the defaults.
					if (!zeile.isNull("Mini_thumbnail")) {
						d.documentType = zeile.getString("DokumentType");
						d.thumbnail = Base64.decode(zeile.getString("Mini_thumbnail"), 0);

						if (!zeile.isNull("ImageOrientation"))
							d.orientation = zeile.getInt("ImageOrientation");
					}

					docs.add(d);

					while (zeile.keys().hasNext()) {
						zeile.remove(zeile.keys().next());
					}
				}
			} catch (JSONException ex) {
				if (ex.getMessage().equals("No value for d")) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getArtikelDokuments:"
							+ ex.getMessage());
				}
			}

			HttpUtils.disconnectQuietly(urlConnection);
		} catch (WCFioException ex) {
			if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				Log.e("bau-mobil", (logPrefix + "IOException getArtikelDokuments ex:")
						+ ex.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error)
						+ ex.getMessage());
			}
		}

		return docs;
	}

	/**
	 * Reloads the planned BAS services. Entries are keyed by the pair of Leistungsart and cost
	 * center, and a later row for the same pair overwrites weight.
	 */
	void loadPlanningBasServices() throws IOException {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection urlConnection = null;
		sb.append("?");

		if (AppState.planningRecord.recordDate != null) {
			sb.append("$filter=");
			String filter = "Datum eq "
					+ HttpUtils.formatDateAtMidnight(AppState.planningRecord.recordDate)
					+ " and ID_PersonalNr_Erfasser eq ";
			sb.append(HttpUtils.urlEncode(filter)
					+ String.valueOf(AppState.planningRecord.getEmployeeCountValue()));
			AppState.planningRecord.getAssignmentsList().clear();

			try {
				String endpoint = baseUrl + "/Planung_Leistungserfassung_BAS"
						+ sb.toString();
				urlConnection = HttpUtils.openGet(endpoint, deviceId);

				try {
					JSONArray results = HttpUtils.readResultsArray(urlConnection);
					int count = results.length();

					for (int i = 0; i <= count - 1; i++) {
						LocationEntry entry;
						JSONObject zeile = results.getJSONObject(i);
						CostCenter c = null;
						int kstID = zeile.getInt("ID_Kostenstelle_Bauvorhaben");
						c = AppState.getDatabase().getCostCenter(kstID);

						// Try the other cost center lookups when the first one finds none
						if (c == null || (c != null && c.getId() <= 0)) {
							c = AppState.getDatabase().getCostCenter(kstID);

							if (c == null || (c != null && c.getId() <= 0))
								c = AppState.getDatabase().getCostCenter(kstID);
						}

						if (c != null && c.getId() > 0) {
							int leistungsartId = zeile.getInt("ID_Leistungsart");
							if (!AppState.planningRecord.getAssignmentsList().containsIdPair(leistungsartId, kstID)) {
								entry = new LocationEntry(
										Integer.valueOf(leistungsartId), kstID);
								AppState.planningRecord.getAssignmentsList().add(entry);
							} else {
								entry = (LocationEntry)AppState.planningRecord.getAssignmentsList().findByIdPair(leistungsartId, kstID);
							}
							entry.weight = zeile.getDouble("Std_Geraet");
							entry.kind = kstID;
						} else {
							Log.i("bau-mobil", logPrefix + " unbekannte Kostenstelle :"
									+ String.valueOf(kstID));
						}

						while (zeile.keys().hasNext()) {
							zeile.remove(zeile.keys().next());
						}
					}
				} catch (JSONException ex) {
					if ("No value for d".equals(ex.getMessage())) {
						throw new WCFioException(context.getString(R.string.error_Dataserver));
					} else {
						Log.e("bau-mobil", logPrefix + "JSON Exception getPlanungLeistungBAS :"
								+ ex.getMessage());
					}
				}

				HttpUtils.disconnectQuietly(urlConnection);
			} catch (IOException ex) {
				ex.printStackTrace();
				Log.e("bau-mobil", logPrefix + "IOException getPlanungLeistungBAS exception:"
						+ ex.getMessage());
				throw new IOException(ex.getMessage());
			}
		}
	}

	/**
	 * Same version split as the other master-data loaders: the function getArtikelGruppe from
	 * 1.8.104 on, the entity set Artikel_Gruppen with an OData filter before.
	 */
	public ArrayList<Record> fetchArticleGroups(Date date) throws IOException, JSONException {

		StringBuilder sb = new StringBuilder();
		StringBuilder endpoint = new StringBuilder();
		HttpURLConnection urlConnection = null;
		ArrayList<Record> groups = new ArrayList<Record>();
		sb.append("?");

		if (date != null) {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("Datum_A ge "
					+ HttpUtils.formatDate(date)));
		} else {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("Aktiv eq true"));
		}

		if (AppState.getSettings()
				.compareServerVersion("1.8.104") >= 0) {
			endpoint.append(baseUrl);
			endpoint.append("/getArtikelGruppe");
			endpoint.append("?");
			endpoint.append(HttpUtils.languageQuery());

			if (date != null) {
				endpoint.append("&datum=");
				endpoint.append(HttpUtils.formatDate(date));
			}
		} else {
			endpoint.append(baseUrl);
			endpoint.append("/Artikel_Gruppen");
			endpoint.append(sb);
		}

		try {
			urlConnection = HttpUtils.openGet(endpoint.toString(), deviceId);
			JSONArray results = HttpUtils.readResultsArray(urlConnection);

			try {
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					Record g = new Record();
					JSONObject zeile = results.getJSONObject(i);

					g.id = zeile.getInt("ID_Artikel_Gruppe");
					g.name = zeile.getString("Bezeichnung");
					g.count = zeile.getInt("Gruppennr");
					g.active = zeile.getBoolean("Aktiv");
					groups.add(g);

					while (zeile.keys().hasNext()) {
						zeile.remove(zeile.keys().next());
					}
				}
			} catch (JSONException ex) {
				if (ex.getMessage().equals("No value for d")) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getArtikelGruppen:"
							+ ex.getMessage());
				}
			}

			HttpUtils.disconnectQuietly(urlConnection);
		} catch (WCFioException ex) {
			if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				Log.e("bau-mobil", (logPrefix + "IOException ArtikelGruppen ex:")
						+ ex.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error)
						+ ex.getMessage());
			}
		}

		return groups;
	}

	/**
	 * Lists the distinct planning dates of a recorder. contains uses Date.equals, so only
	 * timestamps equal to the millisecond are merged; the order follows the server's.
	 */
	ArrayList<Date> fetchPlanningDates(Date begin, Date end,
      int id_EmployeeErfasser) throws IOException {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection urlConnection = null;
		ArrayList<Date> dateList = new ArrayList<Date>();
		sb.append("?");

		if (begin != null) {
			if (end != null) {
				sb.append("$filter=");
				sb.append(HttpUtils.urlEncode("(Datum_A ge "
						+ HttpUtils.formatDate(begin) + " or  Datum_A gt "
						+ HttpUtils.formatDate(begin)
						+ ")  and ID_PersonalNr_Erfasser eq "
						+ String.valueOf(id_EmployeeErfasser)));
			} else {
				sb.append("$filter=");
				sb.append(HttpUtils.urlEncode("Datum_A ge "
						+ HttpUtils.formatDate(begin)
						+ " and ID_PersonalNr_Erfasser eq " + String.valueOf(id_EmployeeErfasser)));
			}
		} else {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("ID_PersonalNr_Erfasser eq "
					+ String.valueOf(id_EmployeeErfasser)));
		}

		try {
			urlConnection = HttpUtils.openGet(baseUrl + "/Planung" + sb.toString(), deviceId);

			try {
				JSONArray results = HttpUtils.readResultsArray(urlConnection);
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					JSONObject zeile = results.getJSONObject(i);
					Date d = parseMsDate(zeile.getString("Datum"));
					Log.i("bau-mobil", logPrefix + " Planung: " + d);

					if (d != null && !dateList.contains(d))
						dateList.add(d);
				}
			} catch (JSONException ex) {
				if ("No value for d".equals(ex.getMessage())) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getPlanungList :"
							+ ex.getMessage());
				}
			}

			HttpUtils.disconnectQuietly(urlConnection);
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.e("bau-mobil", logPrefix + "IOException getPlanungList exception:"
					+ ex.getMessage());
			throw new IOException(ex.getMessage());
		}

		return dateList;
	}

	public ArrayList<Header> fetchArticleSubgroups(
      Date date) throws IOException, JSONException {

		StringBuilder sb = new StringBuilder();
		StringBuilder endpoint = new StringBuilder();
		ArrayList<Header> subgroups = new ArrayList<Header>();

		sb.append("?");

		if (date != null) {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("Datum_A ge "
					+ HttpUtils.formatDate(date)));
		} else {
			sb.append("$filter=");
			sb.append(HttpUtils.urlEncode("Aktiv eq true"));
		}

		if (AppState.getSettings()
				.compareServerVersion("1.8.104") >= 0) {
			endpoint.append(baseUrl);
			endpoint.append("/getArtikelUntergruppe");
			endpoint.append("?");
			endpoint.append(HttpUtils.languageQuery());

			if (date != null) {
				endpoint.append("&datum=");
				endpoint.append(HttpUtils.encodedDate(date));
			}
		} else {
			endpoint.append(baseUrl);
			endpoint.append("/Artikel_Untergruppen");
			endpoint.append(sb);
		}

		try {
			HttpURLConnection urlConnection = HttpUtils.openGet(endpoint.toString(), deviceId);
			JSONArray results = HttpUtils.readResultsArray(urlConnection);

			try {
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					Header subgroup = new Header();
					JSONObject zeile = results.getJSONObject(i);

					subgroup.id = zeile.getInt("ID_Artikel_Untergruppe");
					subgroup.title = zeile.getString("Bezeichnung");
					subgroup.version = zeile.getInt("ID_Artikel_Gruppe");
					subgroup.count = zeile.getInt("Untergruppennr");
					subgroup.active = zeile.getBoolean("Aktiv");
					subgroups.add(subgroup);

					while (zeile.keys().hasNext()) {
						zeile.remove(zeile.keys().next());
					}
				}
			} catch (JSONException ex) {
				if (ex.getMessage().equals("No value for d")) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getartikelUntergruppen:"
							+ ex.getMessage());
				}
			}
		} catch (WCFioException ex) {
			if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				Log.e("bau-mobil", (logPrefix + "IOException artikelUntergruppen ex:")
						+ ex.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error)
						+ ex.getMessage());
			}
		}

		return subgroups;
	}

	/**
	 * Loads the planned employee times and may set the planning presets from them. Unlike the
	 * other planning loaders, this one does not clear its list first, so rows are added to the
	 * existing entries. Work items are numbered by their place within each employee.
	 */
	void loadPlanningEmployees() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("?");

		if (AppState.planningRecord.recordDate != null) {
			sb.append("$filter=");
			String filter = "Datum eq "
					+ HttpUtils.formatDateAtMidnight(AppState.planningRecord.recordDate)
					+ " and ID_PersonalNr_Erfasser eq "
					+ AppState.planningRecord.getEmployeeCountValue();
			sb.append(HttpUtils.urlEncode(filter));
			sb.append("&$orderby=ID_PersonalNr,Beginn");

			try {
				String endpoint = baseUrl + "/Planung_Mitarbeiter" + sb.toString();
				HttpURLConnection urlConnection = HttpUtils.openGet(endpoint, deviceId);
				HttpURLConnection urlConnection2 = null;

				try {
					urlConnection2 = urlConnection;
					JSONArray results = HttpUtils.readResultsArray(urlConnection);
					int count = results.length();
					Log.i("bau-mobil",
							" read Mitarbeiter Planung :"
									+ String.valueOf(count));

					for (int i = 0; i <= count - 1; i++) {
						JSONObject zeile = results.getJSONObject(i);
						CostCenter c = null;
						int kstID = zeile.getInt("ID_Kostenstelle");
						c = AppState.getDatabase().getCostCenter(kstID);

						// Try the other cost center lookups when the first one finds none
						if (c == null || (c != null && c.getId() <= 0)) {
							c = AppState.getDatabase().getCostCenter(kstID);

							if (c == null || (c != null && c.getId() <= 0))
								c = AppState.getDatabase().getCostCenter(kstID);
						}

						if (c != null && c.getId() > 0) {
							ActivityHelper activity = new ActivityHelper(
                  AppState.getSettings().getEmployeeId(), c,
									zeile.getString("ID_Schluessel_Stundenart"),
									zeile.getInt("ID_SW_Grund"));
							EmployeeEntry emp;
							int id_emp = zeile.getInt("ID_PersonalNr");
							if (!AppState.planningRecord.getEntries().containsId(id_emp)) {
								emp = new EmployeeEntry(id_emp, null);
								AppState.planningRecord.getEntries().add(emp);
							} else {
								emp = (EmployeeEntry)AppState.planningRecord.getEntries().findById(id_emp);
							}
							TimeOfDay startTime = parseTimeOfDay(zeile.getString("Beginn"));
							TimeOfDay endTime = parseTimeOfDay(zeile.getString("Ende"));
							double pause = zeile.getDouble("Pause");
							emp.workItems.add(new PlanningEntry(emp.workItems.size(),
									startTime, endTime, activity.getWorkTypeCode(), activity.getSw(),
									activity.getCostCenter(), pause, id_emp, -1));

							while (zeile.keys().hasNext()) {
								zeile.remove(zeile.keys().next());
							}

							// An "le" entry replaces a preset that is not "le"; otherwise only an empty preset is filled
							if (activity.getWorkTypeCode().equalsIgnoreCase("le")
									&& !(AppState.planningRecord.buildEntryContext().getWorkTypeCode() != null
											&& AppState.planningRecord
													.buildEntryContext().getWorkTypeCode()
													.equalsIgnoreCase("le"))) {
								AppState.planningRecord.applyPreset(activity);
								Log.i("bau-mobil", " set Voreinstellungen");
							} else if (AppState.planningRecord.buildEntryContext()
									.getWorkTypeCode() == null) {
								Log.i("bau-mobil", " set Voreinstellungen 2");
								AppState.planningRecord.applyPreset(activity);
							}
						} else {
							Log.i("bau-mobil", logPrefix + " unbekannte Kostenstelle :"
									+ String.valueOf(kstID));
						}
					}
				} catch (JSONException ex) {
					if ("No value for d".equals(ex.getMessage())) {
						throw new WCFioException(context.getString(R.string.error_Dataserver));
					} else {
						Log.e("bau-mobil", logPrefix + "JSON Exception getPlanungMitarbeiter :"
								+ ex.getMessage());
					}
				}

				HttpUtils.disconnectQuietly(urlConnection2);
			} catch (IOException ex) {
				ex.printStackTrace();
				Log.e("bau-mobil", logPrefix + "IOException getPlanungMitarbeiter exception:"
						+ ex.getMessage());
				throw new IOException(ex.getMessage());
			}
		}
	}

	/**
	 * Triggers the booking of device reports on the server; the response is not read. The result
	 * is true unless opening the request throws.
	 */
	boolean bookDeviceReport() throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("?");
			sb.append("ID=");
			sb.append(HttpUtils.urlEncode("'" + deviceId + "'"));

			HttpUtils.openGetWithHeaders(baseUrl + "/BookGeraetMeldungen" + sb.toString(),
					10, deviceId, true);
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.e("bau-mobil", logPrefix + "IOException BookGeraeteMeldung exception:"
					+ ex.getMessage());
			throw new IOException(ex.getMessage());
		}

		return true;
	}

	public ArrayList<Info> fetchConstructionSiteTypes(Date date)
      throws IOException, JSONException {

		StringBuilder sb = new StringBuilder();
		StringBuilder endpoint = new StringBuilder();
		ArrayList<Info> constructionTypes = new ArrayList<Info>();

		if (AppState.getSettings()
				.compareServerVersion("1.8.104") >= 0) {
			endpoint.append(baseUrl);
			endpoint.append("/getBaustellenArten");
			endpoint.append("?");
			endpoint.append(HttpUtils.languageQuery());
			if (date != null) {
				endpoint.append("&datum=");
				endpoint.append(HttpUtils.encodedDate(date));
			}
		} else {
			sb.append("?");
			if (date != null) {
				sb.append("$filter=");
				sb.append(HttpUtils.urlEncode("ADatum_B ge "
						+ HttpUtils.formatDate(date)));
			} else {
				sb.append("$filter=");
				sb.append(HttpUtils.urlEncode("Aktiv eq true"));
			}

			endpoint.append(baseUrl);
			endpoint.append("/Baustellenarten");
			endpoint.append(sb);
		}

		try {
			HttpURLConnection urlConnection = HttpUtils.openGet(endpoint.toString(), deviceId);
			JSONArray results = HttpUtils.readResultsArray(urlConnection);

			try {
				int count = results.length();

				for (int i = 0; i <= count - 1; i++) {
					Info constructionType = new Info();
					JSONObject zeile = results.getJSONObject(i);

					constructionType.id = zeile.getInt("ID_Schluessel_Wert");
					constructionType.name = zeile.getString("Schluessel_Text");
					constructionType.active = zeile.getBoolean("Aktiv");
					constructionTypes.add(constructionType);

					while (zeile.keys().hasNext()) {
						zeile.remove(zeile.keys().next());
					}
				}
			} catch (JSONException ex) {
				if (ex.getMessage().equals("No value for d")) {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				} else {
					Log.e("bau-mobil", logPrefix + "JSON Exception getBaustellenarten:"
							+ ex.getMessage());
				}
			}

			HttpUtils.disconnectQuietly(urlConnection);
		} catch (WCFioException ex) {
			if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
				Log.e("bau-mobil", (logPrefix + "IOException getBaustellenarten ex:")
						+ ex.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error)
						+ ex.getMessage());
			}
		}

		return constructionTypes;
	}

    /**
     * Loads the qualifications changed since lastUpdate, or the active ones, limited to one
     * Bereich when sparte is 0 or more. This method never throws: failures are logged and the rows
     * parsed so far are returned.
     */
    public ValueList<RecordDetails> getQualifikationen(java.util.Date lastUpdate, int sparte) {
        StringBuilder order = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ValueList<RecordDetails> qList = new ValueList<RecordDetails>(null);

        try {

            urlbuilder.append("?");

            if (lastUpdate != null) {
                order.append("$filter=");
                // 01. create an OData filter on the last change date
                order.append(HttpUtils.urlEncode("Datum_Aenderung ge " + HttpUtils.formatDate(lastUpdate)));
            } else {
                // 02. if no filter use the aktiv filter
                order.append("$filter=");
                order.append(HttpUtils.urlEncode("Aktiv eq true"));
            }

            if (sparte >= 0) {
                order.append(" and ");
                order.append(HttpUtils.urlEncode("Bereich eq " + String.valueOf(sparte)));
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
                    q.kind = (arrayObject.getInt("ID_Qualifikation"));
                    q.locked = (arrayObject.getBoolean("Erinnerung"));
                    q.flagged = (arrayObject.getBoolean("DokumentErwartet"));
                    q.level = (arrayObject.getInt("ErinnerungTageVorAblauf"));
                    q.count = (arrayObject.getInt("ID_QualifikationGruppe"));
                    q.sortIndex = (arrayObject.getInt("Nummer"));
                    q.positionId = (arrayObject.getInt("Gueltigkeit_Monate"));
                    q.label = (arrayObject.getString("Bezeichnung"));
                    if (!(arrayObject.isNull("Zusatzinfo")))
                        q.text = (arrayObject.getString("Zusatzinfo"));
                    q.orderId = (arrayObject.getInt("Typ"));
                    q.first = (arrayObject.getInt("SichtbarPolierApp"));
                    q.last = (arrayObject.getInt("Bereich"));
                    q.hidden = !(arrayObject.getBoolean("Aktiv"));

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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                ex.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getQualifikationenList exception:" + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + "Exception getQualifikationenList exception:" + ex.getMessage());
        }
        return qList;
    }





    /**
     * Asks the server to build a thumbnail for the given ID; failures are only logged.
     */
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


    /**
     * Loads cost-center and contact pairs, either of one cost center or of all of them when
     * id_project is null.
     */
    ValueList<IntPair> getBauvorhabenAuftraggeber(Integer id_project) throws IOException, JSONException {
        StringBuilder endupUrl = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ValueList<IntPair> moduleList = new ValueList<IntPair>(null);
        IntPair MO;

        urlbuilder.append("?");

        if (id_project != null) {
            endupUrl.append("$filter=");
            endupUrl.append(HttpUtils.urlEncode(String.format("ID_Kostenstelle eq %d", id_project)));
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
                        arrayObject.remove(arrayObject.keys().next());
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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


        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
            /*
             *  newer servers: function call with language and date parameters
             */
            endupUrl.append(baseUrl);
            endupUrl.append("/getSWGrunde");
            urlbuilder.append("?");

            urlbuilder.append("lng='").append(AppState.getSettings().getLocale()).append("'");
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
                urlbuilder.append(HttpUtils.urlEncode("Datum_A ge " + HttpUtils.formatDate(filterLastUpdate)));
            } else {
                // 02. if no filter use the aktiv filter
                urlbuilder.append("$filter=");
                urlbuilder.append(HttpUtils.urlEncode("Aktiv eq true"));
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
                    swgr.code = (arrayObject.getInt("ID_Schluessel_Wert"));
                    swgr.text = (arrayObject.getString("Schluessel_Text"));
                    swgr.flagged = (arrayObject.getBoolean("Aktiv"));

                    // 06. add record to list
                    swlist.add(swgr);

                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {
                        arrayObject.remove(arrayObject.keys().next());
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getSWGrunde ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage()+ex.getMessage());
            }
        }
        return swlist;
    }


    /**
     * Asks the server to create a construction diary for the cost center and the date range, and
     * returns its GUID; a JSON error gives null.
     */
    public UUID createBauTagebuch(int kostenstelleID, java.util.Date dayFrom, java.util.Date dayTo, int auftragggeberID, boolean allErfasser) throws IOException {
        StringBuilder queryParams = new StringBuilder();
        queryParams.append("?");
        queryParams.append("DeviceID=").append(HttpUtils.urlEncode("'" + deviceId + "'"));
        queryParams.append("&KostenstelleID=").append(String.valueOf(kostenstelleID));
        queryParams.append("&Fromdate=").append(HttpUtils.urlEncode("'" + de.bravonor.baumobil.AppUtils.formatIsoDateUtc(dayFrom) + "'"));
        queryParams.append("&Todate=").append(HttpUtils.urlEncode("'" + de.bravonor.baumobil.AppUtils.formatIsoDateUtc(dayTo) + "'"));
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
            urlbuilder.append(HttpUtils.urlEncode("Datum_A ge " + HttpUtils.formatDate(filterLastUpdate)));
        } else {
            // 02. if no filter use the aktiv filter
            urlbuilder.append("$filter=");
            urlbuilder.append(HttpUtils.urlEncode("Aktiv eq true"));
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
                    project.value = (arrayObject.getInt("ID_Kostenstelle_Bauvorhaben"));
                    project.max = (arrayObject.getInt("ID_Leistungsart"));
                    project.finished = (arrayObject.getBoolean("Aktiv"));
                    // 05. add record to list
                    projects.add(project);
                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {

                        arrayObject.remove(arrayObject.keys().next());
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getBauvorhabenBASVorgabenList ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return projects;
    }


    /* download Server version */
    public String getServerVersion(Boolean checkbuild) throws IOException {
        StringBuilder endupUrl = new StringBuilder();
        // "0" is what comes back when no version could be read, whether after a 404 or a JSON
        // error.
        String d2sversion = "0";
        String result = null;
        HttpURLConnection httpcon = null;
        try {
            /* get url for information request */
            endupUrl.append(baseUrl);
            endupUrl.append("/Version");
            endupUrl.append("?");

            // The "check" device ID is sent through openGetWithHeaders with a timeout of 10; every
            // other ID goes through a plain openGet.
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
                    json_data.remove(json_data.keys().next());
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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
        if (AppState.getSettings().compareServerVersion("1.4.2") < 0) {
            return projects;
        }


        urlbuilder.append("?");

        if (filterLastUpdate != null) {
            // 01. create an OData filter on the last change date and the project
            urlbuilder.append("$filter=");
            urlbuilder.append(HttpUtils.urlEncode("Datum_A ge " + HttpUtils.formatDate(filterLastUpdate)
                    + " and ID_Kostenstelle_Bauvorhaben eq "
                    + String.valueOf(kostenstelleID)));
        } else {
            // 01 if no date filter only filter by project
            urlbuilder.append("$filter=");
            urlbuilder.append(HttpUtils.urlEncode("ID_Kostenstelle_Bauvorhaben eq "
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
                    project.level = (arrayObject.getInt("ID_LV"));
                    project.title = (arrayObject.getString("Beschreibung"));
                    project.visible = (arrayObject.getBoolean("Aktiv"));
                    project.catalogId = (arrayObject.getInt("ID_Kostenstelle_Bauvorhaben"));
                    project.startDate = parseMsDate(arrayObject.getString("FreigabeAb"));
                    // 05. add record to list
                    projects.add(project);

                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {
                        arrayObject.remove(arrayObject.keys().next());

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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getBauvorhabenLV ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return projects;
    }

    /**
     * Deletes the qualification of a characteristic, or only its document when onlyDokument is
     * true, and returns the server's integer result; a JSON error gives 0. Other exceptions are
     * rethrown as a plain Exception.
     */
    public Integer deleteFahrzeugGeraetQualifikation(Integer merkmalID, boolean onlyDokument) throws Exception {
        StringBuilder queryParams = new StringBuilder();
        queryParams.append("?");
        queryParams.append("DeviceID=").append(HttpUtils.urlEncode("'" + deviceId + "'"));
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
        urlbuilder.append("timestamp=").append(HttpUtils.urlEncode("'" + de.bravonor.baumobil.AppUtils.formatIsoTimestamp(filterLastUpdate) + "'"));
        urlbuilder.append("&bauvorhaben=" + bauvorhaben + "&ID_LV=" + ID_Bauvorhaben_LV);
        // 01.04 add device id
        urlbuilder.append("&ID=").append(HttpUtils.urlEncode("'" + deviceId + "'"));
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
                    leistungsverzeichnis.title = (arrayObject.getString("Bezeichnung"));
                    leistungsverzeichnis.number = (arrayObject.getString("Positionsnummer"));
                    leistungsverzeichnis.code = (arrayObject.getString("PosNr_Gesamt"));
                    leistungsverzeichnis.projectId = (arrayObject.getInt("ID_Kostenstelle_Bauvorhaben"));
                    leistungsverzeichnis.groupId = (arrayObject.getInt("IDParent"));
                    leistungsverzeichnis.description = (arrayObject.getString("Text"));
                    leistungsverzeichnis.netAmount = (arrayObject.getDouble("Einzelpreis"));
                    leistungsverzeichnis.type = (arrayObject.getString("ID_Schluessel_Art"));
                    leistungsverzeichnis.customerId = (arrayObject.getInt("ID_Schluessel_LV_Einheit"));
                    leistungsverzeichnis.supplierId = (arrayObject.getInt("ID_Schluessel_VA_Einheit"));
                    leistungsverzeichnis.grossAmount = (arrayObject.getDouble("LV_Menge"));
                    leistungsverzeichnis.taxAmount = (arrayObject.getDouble("VA_Menge"));
                    if (arrayObject.has("ID_LV")) {
                        leistungsverzeichnis.itemCount = (arrayObject.getInt("ID_LV"));
                    }

                    // 06. add record to list
                    leistungsverzeichnisArray.add(leistungsverzeichnis);

                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {
                        arrayObject.remove(arrayObject.keys().next());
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException LeistungVerzeichnis ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return leistungsverzeichnisArray;
    }


    ArrayList<HourType> getStundenarten(java.util.Date filterLastUpdate) throws IOException, JSONException {
        // gets all Stundenarten based on where condition in query
        StringBuilder endupUrl = new StringBuilder();
        StringBuilder urlbuilder = new StringBuilder();
        ArrayList<HourType> stundenartenArray = new ArrayList<HourType>();
        HourType stundenart;



        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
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
                urlbuilder.append("&datum=").append(HttpUtils.formatDate(filterLastUpdate));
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
                urlbuilder.append(HttpUtils.urlEncode("ADatum_S ge " + HttpUtils.formatDate(filterLastUpdate)));
            } else {
                // 01 if no filter use the aktiv filter
                urlbuilder.append("$filter=");
                urlbuilder.append(HttpUtils.urlEncode("Aktiv eq true"));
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

                    stundenart = new HourType();
                    JSONObject arrayObject = queryResult.getJSONObject(i);
                    // Here the ID is a string, unlike the numeric IDs of the other master data.
                    stundenart.id = (arrayObject.getString("ID_Stundenart"));
                    stundenart.bezeichnung = (arrayObject.getString("Bezeichnung"));
                    stundenart.beschreibung = (arrayObject.getString("Beschreibung"));
                    stundenart.auswahl = (arrayObject.getString("Auswahl"));
                    stundenart.kostenstelle = (arrayObject.getInt("Kostenstelle"));
                    stundenart.active = arrayObject.getBoolean("Aktiv");

                    // 06. add record to stundenart list
                    stundenartenArray.add(stundenart);

                    //<<---Remove all entry values -> garbage collector
                    while (arrayObject.keys().hasNext()) {
                        arrayObject.remove(arrayObject.keys().next());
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getStundenarten ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage()+ex.getMessage());
            }
        }
        return stundenartenArray;
    }

    /**
     * Loads the Bestellung with the given GUID including its positions and returns the local ID of the first match (stored),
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
                    return parseOrder(bestellungArr.getJSONObject(0)).orderState;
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
                // ret counts every row handed to parseOrder, including one whose fields failed
                // inside parseOrder, which logs its own JSONException. The parsed records are not
                // kept.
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

                ret.name = jsonArr.getJSONObject("GetGeraeteFuehrer").getString("Name");
                // Only Name is required. Vorname, Email and TelefonMobil are optional and stay
                // null when they are JSON null.
                if (!(jsonArr.getJSONObject("GetGeraeteFuehrer").isNull("Vorname")))
                    ret.suffix = jsonArr.getJSONObject("GetGeraeteFuehrer").getString("Vorname");
                if (!(jsonArr.getJSONObject("GetGeraeteFuehrer").isNull("Email")))
                    ret.key = jsonArr.getJSONObject("GetGeraeteFuehrer").getString("Email");
                if (!(jsonArr.getJSONObject("GetGeraeteFuehrer").isNull("TelefonMobil")))
                    ret.code = jsonArr.getJSONObject("GetGeraeteFuehrer").getString("TelefonMobil");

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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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
            // A project counts as changed when any of ADatum_K, ADatum_B or ADatum_P is on or
            // after the date.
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

                    b.name = bvobj.getString("Bezeichnung");
                    b.setId(bvobj.getInt("ID_Kostenstelle"));
                    b.label = this.optStringOrNull(bvobj, "Info");
                    b.city = bvobj.getString("Ort");
                    b.code = bvobj.getString("Postleitzahl");
                    b.zone = bvobj.getString("Ortsteil");
                    // Without an ID_Auftraggeber, floor is 0; without an ID_Bauleiter, wing is -2.
                    if (!bvobj.isNull("ID_Auftraggeber"))
                        b.floor = bvobj.getInt("ID_Auftraggeber");
                    else
                        b.floor = 0;
                    if (!bvobj.isNull("ID_Bauleiter"))
                        b.wing = bvobj.getInt("ID_Bauleiter");
                    else
                        b.wing = -2;

                    b.longitude = bvobj.getDouble("Laengengrad");
                    b.latitude = bvobj.getDouble("Breitengrad");

                    b.altitude = bvobj.getDouble("Radius");
                    b.inactive = !(bvobj.getBoolean("Aktiv"));

                    b.section = bvobj.getInt("ID_Schluessel_Baustellenart");

                    b.street = bvobj.getString("Strasse");
                    b.special = bvobj.getBoolean("LV");

                    // GewerbeAufsicht is read only when IstARGE exists, and it must then be
                    // present too.
                    if (bvobj.has("IstARGE")) {
                        b.locked = bvobj.getBoolean("GewerbeAufsicht");
                        b.archived = bvobj.getBoolean("IstARGE");
                    }
                    if (bvobj.has("GewerbeAufsichtText")) {
                        b.note = bvobj.getString("GewerbeAufsichtText");
                    }
                    if (bvobj.has("ID_Kostenstelle_ext") && !bvobj.isNull("ID_Kostenstelle_ext")) {
                        b.displayName = bvobj.getString("ID_Kostenstelle_ext");
                    }
                    if (bvobj.has("MaxArbeitszeitUeberschreitung") && !bvobj.isNull("MaxArbeitszeitUeberschreitung"))
                        b.maxWorkTimeExceeded = bvobj.getBoolean("MaxArbeitszeitUeberschreitung");

                    if (bvobj.has("AusnahmeGenehmigungVon") && !bvobj.isNull("AusnahmeGenehmigungVon"))
                        b.from = parseMsDate(bvobj.getString("AusnahmeGenehmigungVon"));

                    if (bvobj.has("AusnahmeGenehmigungBis") && !bvobj.isNull("AusnahmeGenehmigungBis"))
                        b.until = parseMsDate(bvobj.getString("AusnahmeGenehmigungBis"));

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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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
        if ((state.AppState.getSettings().compareServerVersion("1.8.104") >= 0)) {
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
                    t.startId = tobj.getInt("ID");
                    t.count = tobj.getInt("Gruppennr");
                    t.title = tobj.getString("Bezeichnung");
                    t.selected = tobj.getBoolean("Aktiv");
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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

            // Compared with getExpiredQualifications, this call also asks for rows from recording
            // and planning, and it uses HTTP_TIMEOUT. It never throws.
            requestUrl = baseUrl + "/GetGeraeteOnKostenstellenWithExpiredQualification" + query;
            con = HttpUtils.openGetWithHeaders(requestUrl, HTTP_TIMEOUT, deviceId, false);
            JSONArray expQualArr = HttpUtils.readResultsArray(con);

            try {
                for (int i = 0; i <= expQualArr.length() - 1; i++) {
                    TripRecord e = new TripRecord();
                    JSONObject expQualOb = expQualArr.getJSONObject(i);
                    e.hours = expQualOb.getInt("ID_FGQualifikation");
                    e.locked = expQualOb.getBoolean("HasDocument");
                    e.approved = expQualOb.getBoolean("Erinnerung");
                    e.id = expQualOb.getInt("ID_Kostenstelle");
                    e.minutes = expQualOb.getInt("LastBauvorhaben");
                    e.startDate = parseMsDate(expQualOb.getString("Gueltig_Von"));
                    e.endDate = parseMsDate(expQualOb.getString("Gueltig_Bis"));
                    e.closedDate = parseMsDate(expQualOb.getString("Datum_Erinnerung"));
                    e.label = expQualOb.getString("Bezeichnung_Geraet");
                    e.note = expQualOb.getString("Q_Bezeichnung");
                    e.reference = expQualOb.getString("Q_Gruppe");
                    e.archived = expQualOb.getString("Typ").equals("GE");
                    e.reviewDate = parseMsDate(expQualOb.getString("LastDatum"));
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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
        if ((state.AppState.getSettings().compareServerVersion("1.8.104") >= 0)) {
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
                    t.total = tobj.getInt("ID");
                    t.failed = tobj.getInt("Untergruppennr");
                    t.count = tobj.getInt("ID_Textbaustein_Gruppe");
                    t.lastError = tobj.getString("Bezeichnung");
                    t.hasErrors = tobj.getBoolean("Aktiv");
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
            // Unlike the sibling loaders, a non-404 error is only logged here, and the rows read
            // so far are returned.
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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
            // $inlinecount=allpages together with $top=0 makes the OData service return only
            // __count and no rows.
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getBauvorhabenAuftraggeber ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage() + ex.getMessage());
            }
        }
        // Reached after a 404, or after a JSON error other than a missing d; the count is then
        // reported as 0.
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

        if ((state.AppState.getSettings().compareServerVersion("1.8.104") >= 0)) {
            b.append(baseUrl + "/getTextbausteine" + "?");
            b.append(HttpUtils.languageQuery());
            if (after_Datum != null) {
                b.append("&datum=");
                b.append(HttpUtils.encodedDate(after_Datum));
            }
        } else {
            b.append(baseUrl + "/Textbausteine" + query);
        }

        // $format=json is joined with '&' after a query that already starts with '?', on both
        // paths.
        b.append("&$format=json");

        try {
            con = HttpUtils.openGet(b.toString(), deviceId);
            JSONArray textbaustein = HttpUtils.readResultsArray(con);

            try {
                for (int i = 0; i <= textbaustein.length() - 1; i++) {
                    TimeRange e = new TimeRange();
                    JSONObject tbobj = textbaustein.getJSONObject(i);
                    e.startHour = tbobj.getInt("ID");
                    e.endHour = tbobj.getInt("Bausteinnr");
                    e.endMinute = tbobj.getInt("ID_Textbaustein_Untergruppe");
                    e.startMinute = tbobj.getInt("ID_Textbaustein_Gruppe");
                    e.title = tbobj.getString("Bezeichnung");
                    e.note = tbobj.getString("BauSteinText");
                    e.recurring = tbobj.getBoolean("Aktiv");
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getTextBausteine ex:" + ex.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + ex.getMessage());
            }
        }
        return lst;
    }

    /**
     * Counts the orders recorded by mobilekey, changed since date when one is given. A null
     * element in the results makes the whole count 0; a JSON error returns the count reached so
     * far.
     */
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

    /**
     * Looks up the GUID of a device transfer by barcode. A JSON error gives null; an answer that
     * is not a GUID throws IllegalArgumentException.
     */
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

    /**
     * An Integer filter loads the devices of that container cost center, and a Date loads the
     * container devices changed since then. Any other value, null included, calls
     * getChangedContainerGeraete without a timestamp. The timeout is 90, and a 404 gives an empty
     * list.
     */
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
                        kst.remove(kst.keys().next());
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
            if (e.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getContainerGeraete ex:" + e.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error)+e.getMessage() + e.getMessage());
            }
            return geraeteList;
        }
    }

    /**
     * Like getTransferGuidByBarcode, but keyed by document number.
     */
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


    /**
     * Loads the settings of the device group keyed by mobilekey and writes them into the AppState
     * settings. It returns what saveSettings returns, or false when there is no d or the
     * Auftragbezogen check below refuses. A 404 gives false.
     */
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
                // No d means no group matched the filter, and the settings stay untouched.
                if (!s.has("d")) {
                    System.gc();
                    HttpUtils.disconnectQuietly(conn);
                    return result;
                }
                JSONObject dataobject = s.getJSONObject("d");
                AppState.getSettings().setCompression(dataobject.getInt("JPGCompression"));
                AppState.getSettings().setMaxPhotoSize(dataobject.getInt("MaxPhotoSize"));
                AppState.getSettings().setMaxFotoUploadMonth(dataobject.getInt("MaxFotoUploadMonth"));
                String jfile = dataobject.getString("MenueButtons");

                AppState.getSettings().saveMenuButtons(jfile);
                AppState.getSettings().setMore10Less12(dataobject.getString("More10Less12Txt"));
                AppState.getSettings().setRest11Hours(dataobject.getString("Rest11HoursTxt"));
                AppState.getSettings().setMore12Hours(dataobject.getString("More12HoursTxt"));
                AppState.getSettings().setBaskolonnenerfassung(dataobject.getBoolean("BASKolonnenerfassung"));
                boolean pflicht = dataobject.getBoolean("BASPflichterfassung");
                // The old flag is read before the new one is stored. When mandatory BAS recording
                // was off before this update, the lock date becomes now, whatever the new value
                // is, and a BASPflichtAb further down then overrides it. Reordering these steps
                // changes which date wins.
                if ( !AppState.getSettings().isPlichterfassungBasActive() ) {
                    AppState.getSettings().setLockDate(new Date());
                }
                AppState.getSettings().setPlichterfassungBasActive(pflicht);


                AppState.getSettings().setKennzeichenArbeitsZeit(dataobject.getBoolean("KennzeichenArbeitsZeit"));
                if ((dataobject.has("GeraeteErfassungsart"))  && (!dataobject.isNull("GeraeteErfassungsart")) ) {
                    AppState.getSettings().setRecordType(dataobject.getInt("GeraeteErfassungsart"));
                }

                if ((dataobject.has("PauseMultiblock"))  && (!dataobject.isNull("PauseMultiblock")) ) {
                    AppState.getSettings().setPauseMultiblock(dataobject.getBoolean("PauseMultiblock"));
                }

                if ((dataobject.has("BASPflichtAb"))  && (!dataobject.isNull("BASPflichtAb")) ) {
                    AppState.getSettings().setLockDate(parseMsDate(dataobject.getString("BASPflichtAb")));
                }


                if ((dataobject.has("StundenerfassungAufKEPBasis"))  && (!dataobject.isNull("StundenerfassungAufKEPBasis")) ) {
                    AppState.getSettings().setKepErfassung(dataobject.getBoolean("StundenerfassungAufKEPBasis"));
                }

                // Fahrzeiterfassung is stored negated and FahrzeitenErfassung as it is; when both
                // are present, the latter wins.
                if ((dataobject.has("Fahrzeiterfassung")) && (!dataobject.isNull("Fahrzeiterfassung"))) {
                    AppState.getSettings().setFahrerZeitenerfassen( !dataobject.getBoolean("Fahrzeiterfassung"));
                }

                if ((dataobject.has("FahrzeitenErfassung")) && (!dataobject.isNull("FahrzeitenErfassung"))) {
                    AppState.getSettings().setFahrerZeitenerfassen( dataobject.getBoolean("FahrzeitenErfassung"));
                }
                if ((dataobject.has("MinTrackingtime"))  && (!dataobject.isNull("MinTrackingtime")) )  {
                    // The server value is multiplied by 1000, so 30 becomes 30000.
                    AppState.getSettings().setMinTrackingtime((int)((dataobject.getInt("MinTrackingtime"))*1000));
                }

                if ((dataobject.has("MinDistance"))  && (!dataobject.isNull("MinDistance")) ) {
                    AppState.getSettings().setMinDistance(dataobject.getInt("MinDistance"));
                }

                if ((dataobject.has("TrackingProvider"))  && (!dataobject.isNull("TrackingProvider")) )  {
                    AppState.getSettings().setTrackingProvider(dataobject.getInt("TrackingProvider"));
                }

                if (dataobject.has("Accuracy")  && (!dataobject.isNull("Accuracy")) ) {
                    AppState.getSettings().setAccuracy(dataobject.getInt("Accuracy"));
                }

                if ((dataobject.has("UseGeofence"))  && (!dataobject.isNull("UseGeofence")) )  {
                    AppState.getSettings().setUseGeofence(dataobject.getBoolean("UseGeofence"));
                }

                if (dataobject.has("LvShowSum")) {
                    AppState.getSettings().setLvShowSum(dataobject.getBoolean("LvShowSum"));
                }

                if (dataobject.has("ResendDataForDays")) {
                    AppState.getSettings().setResendDataForDays(dataobject.getInt("ResendDataForDays"));
                }

                if (dataobject.has("Auftragbezogen")) {
                    // Switching Auftragbezogen while data is waiting for upload is refused. false
                    // is returned before saveSettings, although the settings set above are already
                    // changed in memory.
                    if (AppState.getDatabase().hasPendingUploadData() && (AppState.getSettings().isAuftragbezogen() != dataobject.getBoolean("Auftragbezogen"))) {
                        Log.e(LOG_TAG, logPrefix + "Have To Syncdata first! before Update DeviceConfig");
                        return false;
                    }
                    AppState.getSettings().setAuftragbezogen(dataobject.getBoolean("Auftragbezogen"));
                }

                if (dataobject.has("LueckenlosErfassen")) {
                    AppState.getSettings().setLuekenlosErfassen(dataobject.getBoolean("LueckenlosErfassen"));
                }

                if (dataobject.has("ShopUrl")) {
                    AppState.getSettings().setShopUrl(dataobject.getString("ShopUrl"));
                }

                if ((dataobject.has("ShowDaysPast")) && (!dataobject.isNull("ShowDaysPast")) ) {
                    AppState.getSettings().setShowDaysPast(dataobject.getInt("ShowDaysPast"));
                }

                if ((dataobject.has("ShowDaysFuture")) && (!dataobject.isNull("ShowDaysFuture"))) {
                    AppState.getSettings().setShowDaysFuture(dataobject.getInt("ShowDaysFuture"));
                }

                if ((dataobject.has("AllowSendFutureData")) && (!dataobject.isNull("AllowSendFutureData"))) {
                    AppState.getSettings().setAllowSendFutureData(dataobject.getBoolean("AllowSendFutureData"));
                }
                if ((dataobject.has("ZulagenErfassungOhneStunden")) && (!dataobject.isNull("ZulagenErfassungOhneStunden"))) {
                    AppState.getSettings().setZulagenOhneStunden(dataobject.getBoolean("ZulagenErfassungOhneStunden"));
                }
                if ((dataobject.has("AllowShopPreise")) && (!dataobject.isNull("AllowShopPreise"))) {
                    AppState.getSettings().setAllowShopPreise(dataobject.getBoolean("AllowShopPreise"));
                }
                if ((dataobject.has("AllowShopAllKostenstellen")) && (!dataobject.isNull("AllowShopAllKostenstellen"))) {
                    AppState.getSettings().setAllowShopAllKostenstellen(dataobject.getBoolean("AllowShopAllKostenstellen"));
                }

                if ((dataobject.has("MaximalStundenProTag")) && (!dataobject.isNull("MaximalStundenProTag"))) {
                    AppState.getSettings().setMaxStundenProTag(dataobject.getDouble("MaximalStundenProTag"));
                }

                if ((dataobject.has("MaxStundenFilter")) && (!dataobject.isNull("MaxStundenFilter"))) {
                    AppState.getSettings().setAusnahmeStundenarten(dataobject.getString("MaxStundenFilter"));
                }

                if ((dataobject.has("AnmeldungNutzen")) && (!dataobject.isNull("AnmeldungNutzen"))) {
                    AppState.getSettings().setAnmeldungNutzen(dataobject.getBoolean("AnmeldungNutzen"));
                }
                if ((dataobject.has("MaxStundenFilter")) && (!dataobject.isNull("MaxStundenFilter"))) {
                    AppState.getSettings().setAusnahmeStundenarten(dataobject.getString("MaxStundenFilter"));
                }

                if ((dataobject.has("GeraeteTermineForAllBauvorhaben")) && (!dataobject.isNull("GeraeteTermineForAllBauvorhaben"))) {
                    AppState.getSettings().setTermineForAllBauvorhaben(dataobject.getBoolean("GeraeteTermineForAllBauvorhaben"));
                }

                if ((dataobject.has("GeraeteStandorteForAllBauvorhaben")) && (!dataobject.isNull("GeraeteStandorteForAllBauvorhaben"))) {
                    AppState.getSettings().setStandorteForAllBauvorhaben(dataobject.getBoolean("GeraeteStandorteForAllBauvorhaben"));
                }

                if ((dataobject.has("MitarbeiterQualificationNeedsScan")) && (!dataobject.isNull("MitarbeiterQualificationNeedsScan"))) {
                    AppState.getSettings().setQualificationChangeNeeded(dataobject.getBoolean("MitarbeiterQualificationNeedsScan"));
                }

                if ((dataobject.has("QualificationPermissionLevel")) && (!dataobject.isNull("QualificationPermissionLevel"))) {
                    AppState.getSettings().setQualificationPermissionLevel(dataobject.getInt("QualificationPermissionLevel"));
                }

                result = AppState.getSettings().saveSettings();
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(LOG_TAG, logPrefix + "IOException getDeviceConfigt exception:" + ex.getMessage());
                throw new IOException(ex.getMessage());
            }
            return result;
        }
    }

    /**
     * Fetches one entry from the update service and returns it with its download URL in title. A
     * 404 gives null; other server errors give an IOException.
     */
    DataItem getUpdate(int updateID) throws IOException, JSONException {

        WCFioException cancel = null;

        String paramsString = "(" + updateID + ")?";

        DataItem updateElem = null;
        HttpURLConnection httpCon = null;

        try {
            String urlString;

            urlString = "https://releases.example/Releases/UpdateService.svc/mob_Updates_Android" + paramsString;
            httpCon = HttpUtils.openGet(urlString, deviceId);

            // read json result
            JSONObject result = HttpUtils.readJsonObject(httpCon);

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
                    updateObj.remove(updateObj.keys().next());
                }
            } catch (JSONException e1) {
                if ("No value for d".equals(e1.getMessage())) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getUpdate :" + e1.getMessage());
            }
            HttpUtils.disconnectQuietly(httpCon);

        } catch (WCFioException e2) {
            cancel = e2;
        }


        // check for existing error
        if (cancel != null && cancel.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
            cancel.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getUpdate exception:" + cancel.getMessage());
            throw new IOException(cancel.getMessage());
        }
        return updateElem;
    }

    /**
     * Creates a placeholder qualification for a cost center and a characteristic and returns the
     * server's integer result. A JSON error gives 0; other failures are rethrown as a plain
     * Exception.
     */
    public Integer createDummyQualification(Integer kostenstelleId, Integer merkmalId) throws Exception {
        Integer ergebnis = 0;

        String paramsString = "";

        paramsString += "?";
        paramsString += "DeviceID=" + HttpUtils.urlEncode("'" + deviceId + "'");
        paramsString += "&ID_Kostenstelle=" + String.valueOf(kostenstelleId);
        paramsString += "&ID_Merkmal=" + String.valueOf(merkmalId);


        HttpURLConnection httpCon = null;

        try {
            String urlString;
            urlString = baseUrl + "/CreateDummyFahrzeugGeraetQualifikation" + paramsString;
            httpCon = HttpUtils.openGet(urlString, deviceId);

            // read json result and extract content from it
            try {
                JSONObject result = HttpUtils.readJsonObject(httpCon);
                if (result != null) {
                    ergebnis = result.getJSONObject("d").getInt("CreateDummyFahrzeugGeraetQualifikation");
                }
            } catch (JSONException e1) {
                Log.e("bau-mobil", logPrefix + "JSON Exception UpdateKostenstelle :" + e1.getMessage());
            }
            HttpUtils.disconnectQuietly(httpCon);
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
            paramsString.append(HttpUtils.urlEncode("Datum_A" + " ge " + HttpUtils.formatDate(updateDate)));
        } else {
            paramsString.append("$filter=");
            paramsString.append(HttpUtils.urlEncode("Aktiv" + " eq true"));
        }


        StringBuilder urlString;

        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/getDokumentationsBereich");
            urlString.append("?");
            urlString.append(HttpUtils.languageQuery());

            if (updateDate != null) {
                urlString.append("&datum=");
                urlString.append(HttpUtils.encodedDate(updateDate));

            }

        } else {
            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/DokumentationsBereich");
            urlString.append(paramsString);
        }

        HttpURLConnection dataConnection = null;
        try {
            dataConnection = HttpUtils.openGet(urlString.toString(), this.deviceId);


            JSONArray result = HttpUtils.readResultsArray(dataConnection);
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
                        elementObj.remove(elementObj.keys().next());
                    }
                }
            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }
                Log.e("bau-mobil", logPrefix + "JSON Exception getDokumentationsBereiche:" + e1.getMessage());
            }
            HttpUtils.disconnectQuietly(dataConnection);

        } catch (WCFioException e2) {
            if (e2.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e("bau-mobil", logPrefix + "IOException getDokumentationsBereiche ex:" + e2.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e2.getMessage() + e2.getMessage());
            }
        }

        return elements;
    }

    /**
     * Lists the names of the tables changed since the date for a table group and a recorder.
     */
    ArrayList<String> getUpdateTables(Date updateDate, int tableGroup, int erfasserId) throws IOException
    {
        StringBuilder paramsString = new StringBuilder();
        paramsString.append("?");

        paramsString.append("timestamp=");
        paramsString.append(HttpUtils.urlEncode("'" + AppUtils.formatDateTime(updateDate) + "'"));

        paramsString.append("&tablegroup=");
        paramsString.append(HttpUtils.urlEncode(String.valueOf (tableGroup)));

        paramsString.append("&erfasserid=");
        paramsString.append(String.valueOf(erfasserId));


        ArrayList<String> tables = new ArrayList<String>();

        // Without a date no request is made, and the list is empty.
        if (updateDate == null) return tables;

        HttpURLConnection dataConnection = null;
        try {
            String urlString = baseUrl + "/getUpdateTablesList" + paramsString.toString();

            dataConnection = HttpUtils.openGet(urlString, this.deviceId);

            try {
                JSONArray tablesResult = HttpUtils.readResultsArray(dataConnection);

                for (int i = 0; i <= tablesResult.length() - 1; i++) {
                    tables.add(tablesResult.getString(i));
                }
            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getUpdateTables :" + e1.getMessage());
            }
            HttpUtils.disconnectQuietly(dataConnection);

        } catch (WCFioException e2) {
            if (e2.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                // check for existing error
                e2.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getUpdateTables exception:" + e2.getMessage());
                throw new IOException(e2.getMessage());
            }
        }

        return tables;
    }

    /**
     * Registers this device with its software version and an optional user name and info, and
     * returns the device's settings summary. Several permissions found in the answer are written
     * straight into the AppState settings while parsing. A 404 gives null. A JSON error returns
     * what was filled so far, or null if it failed before the summary was created.
     */
    public ContainerSummary getDeviceInfo(String userName, String userInfo) throws IOException {
        WCFioException cancel = null;

        HttpURLConnection httpCon = null;
        StringBuilder paramsString = new StringBuilder();
        paramsString.append("?");
        paramsString.append("ID=");

        // add id
        paramsString.append(HttpUtils.urlEncode(String.format("'%s'", this.deviceId)));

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
        paramsString.append(HttpUtils.urlEncode(String.format("'%s'", version)));

        if (userName != null) {
            userName.replace("'", "");

            paramsString.append(String.format("&UserName="));
            // sanitize also removes single quotes, so the name cannot end the quoted literal
            // early.
            paramsString.append(HttpUtils.urlEncode(String.format("'%s'", sanitize(userName))));
        }
        if (userInfo != null) {
            userInfo.replace("'", "");

            paramsString.append(String.format("&UserInfo="));
            paramsString.append(HttpUtils.urlEncode(String.format("'%s'", sanitize(userInfo))));
        }

        ContainerSummary containerSummary = null;
        try {
            String urlString = baseUrl + "/getDeviceInfo" + paramsString.toString();
            httpCon = HttpUtils.openGet(urlString, this.deviceId);

            String jsonString = HttpUtils.readResponseBody(httpCon);

            // read json result
            JSONObject result;
            try {
                result = new JSONObject(jsonString);

                JSONObject resultObj = result.getJSONObject("d");
                // Answers come in two shapes: when the body names the DeviceInfo type, the fields
                // sit one level deeper, under getDeviceInfo.
                if (jsonString.contains("bauMobilModel.DeviceInfo")) {
                    resultObj = resultObj.getJSONObject("getDeviceInfo");
                }


                containerSummary = new ContainerSummary();

                containerSummary.employeeId = resultObj.getInt("ID_PersonalNr_Erfasser");

                containerSummary.blocked = resultObj.getBoolean("Gesperrt");
                containerSummary.priceDisplayLv = resultObj.getBoolean("PreisanzeigeLV");
                containerSummary.planning = resultObj.getBoolean("Planung_Lizenz");
                containerSummary.deviceId = resultObj.getString("Device_ID");
                containerSummary.deviceKey = resultObj.getString("Device_Key");

                String updateDateS = resultObj.getString("Datum_Uebertragung");
                // parseMsDateAdjusted shifts this timestamp by the device zone's full raw-plus-DST
                // offset.
                containerSummary.lastUpdate = parseMsDateAdjusted(updateDateS);

                if (resultObj.has("DeviceGruppenID")) {
                    try {
                        containerSummary.deviceConfig = resultObj.getInt("DeviceGruppenID");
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
                    AppState.getSettings().setSignBautagebuch(containerSummary.canSignPdf);
                }

                if (resultObj.has("BookContainer")) {
                    containerSummary.bookContainer = resultObj.getBoolean("BookContainer");
                    AppState.getSettings().setServerSupportContainerKst(containerSummary.bookContainer);
                }

                if (resultObj.has("DeleteCMD") && !resultObj.isNull("DeleteCMD")) {
                    AppState.getSettings().setPendingResetData(resultObj.getString("DeleteCMD"));
                }

                if (resultObj.has("CanWriteContainer")) {
                    AppState.getSettings().setCanWriteContainer(resultObj.getBoolean("CanWriteContainer"));
                }

                if (resultObj.has("CanWriteGeraeteStamm")) {
                    AppState.getSettings().setCanWriteGeraeteStamm(resultObj.getBoolean("CanWriteGeraeteStamm"));
                }

                if (resultObj.has("CanWriteQualification")) {
                    AppState.getSettings().setCanWriteQualification(resultObj.getBoolean("CanWriteQualification"));
                }

                if (resultObj.has("CanWriteMerkmal")) {
                     AppState.getSettings().setCanWriteMerkmal(resultObj.getBoolean("CanWriteMerkmal"));
                }

                if (resultObj.has("MerkmalPermissionLevel")) {
                    AppState.getSettings().setMerkmalPermissionLevel(resultObj.getInt("MerkmalPermissionLevel"));
                }
                if (resultObj.has("QualificationPermissionLevel")) {
                    AppState.getSettings().setQualificationPermissionLevel(resultObj.getInt("QualificationPermissionLevel"));
                }

            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getEndGeraet :" + e1.getMessage());
            }
            HttpUtils.disconnectQuietly(httpCon);

        } catch (WCFioException e2) {
            cancel = e2;
        }


        // check for existing error
        if (cancel != null && cancel.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
            cancel.printStackTrace();
            Log.e("bau-mobil", logPrefix + "IOException getEndGeraet exception:" + cancel.getMessage());
            throw new IOException(cancel.getMessage());
        }
        return containerSummary;
    }

    public String getServiceUrl() {
        return baseUrl;
    }

    /**
     * Builds a PhotoDocumentation from a server row. It returns null when the row has no ID, is
     * unchanged locally, or fails to parse. Each documentation it builds also loads its photo
     * thumbnails with a request of its own.
     */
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
                app.model.DateEntry localEntry = AppState.getDatabase().findPhotoDocumentation(serverId);
                int localId = localEntry.index;

                // only new or changed documentations are parsed
                if (localId == 0 || changeDate != null && localId > 0 && localEntry.timestamp.compareTo(changeDate) != 0) {
                    newElem = new PhotoDocumentation(localEntry.index);
                    if (newElem.pageIndex <= 0) {
                        newElem.revision = 10;
                    }

                    if (elementObj.has("ErfassungDatum")) {
                        newElem.date = parseMsDate(elementObj.getString("ErfassungDatum"));
                    }
                    if (elementObj.has("ID_Bereich")) {
                        newElem.errorCount = elementObj.getInt("ID_Bereich");
                    }
                    if (elementObj.has("Datum_Aenderung")) {
                        newElem.updated = parseMsDate(elementObj.getString("Datum_Aenderung"));
                    }
                    if (elementObj.has("Beschreibung") && !elementObj.isNull("Beschreibung")) {
                        newElem.note = elementObj.getString("Beschreibung");
                    }
                    if (elementObj.has("ID_Kostenstelle")) {
                        newElem.checkedCount = elementObj.getInt("ID_Kostenstelle");
                    }

                    newElem.documentId = serverId;
                    newElem.resultCode = erfasserId;
                    newElem.items = loadMiniThumbnails(serverId);
                    newElem.submit(10);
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

        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/getFahrzeugArten");
            urlString.append("?");
            urlString.append("lng=");
            urlString.append("'" + AppState.getSettings().getLocale() + "'");

            if (updateDate != null) {
                urlString.append( "&datum=");
                urlString.append(HttpUtils.formatDate(updateDate));
            }
        } else {
            StringBuilder paramsString = new StringBuilder();
            paramsString.append("?");

            if (updateDate != null) {
                paramsString.append("$filter=");
                paramsString.append(HttpUtils.urlEncode("ADatum_B" + " ge "));
                paramsString.append(HttpUtils.formatDate(updateDate));
            } else {
                paramsString.append("$filter=");
                paramsString.append(HttpUtils.urlEncode("Aktiv" + " eq true"));
            }

            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/FahrzeugArten");
            urlString.append(paramsString);
        }

        HttpURLConnection dataConnection = null;
        try {
            dataConnection = HttpUtils.openGet(urlString.toString(), deviceId);


            JSONArray result = HttpUtils.readResultsArray(dataConnection);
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
                        elementObj.remove(elementObj.keys().next());
                    }
                }
            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getFahrzeugarten:" + e1.getMessage());
            }
            HttpUtils.disconnectQuietly(dataConnection);

        } catch (WCFioException e2) {
            if (e2.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                // check for exception
                Log.e("bau-mobil", logPrefix + "IOException getFahrzeugarten ex:" + e2.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e2.getMessage() + e2.getMessage());
            }
        }

        return elements;
    }

    /**
     * The older entity-set request carries no filter, so inactive weather entries come back too.
     */
    ArrayList<Option> getWetterBedingungen() throws IOException, JSONException {

        ArrayList<Option> elements = new ArrayList<Option>();

        StringBuilder urlString;

        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
            urlString = new StringBuilder();
            urlString.append(baseUrl);
            urlString.append("/getWetterAuswahl");

            urlString.append("?");
            urlString.append(HttpUtils.languageQuery());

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
            dataConnection = HttpUtils.openGet(urlString.toString(), deviceId);


            JSONArray result = HttpUtils.readResultsArray(dataConnection);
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
                        elementObj.remove(elementObj.keys().next());
                    }
                }
            } catch (JSONException e1) {
                if (e1.getMessage().equals("No value for d")) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver));
                }

                Log.e("bau-mobil", logPrefix + "JSON Exception getWetterBedingungen:" + e1.getMessage());
            }
            HttpUtils.disconnectQuietly(dataConnection);

        } catch (WCFioException e2) {
            if (e2.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                // check for exception
                Log.e("bau-mobil", logPrefix + "IOException getWetterBedingungen ex:" + e2.getMessage());
                throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e2.getMessage());
            }
        }

        return elements;
    }

    /**
     * Builds a transfer from a Geraete_Transfer row. The record is saved only when the positions
     * array is part of the row, as with $expand; otherwise it is returned unsaved. A malformed
     * GUID throws IllegalArgumentException past the JSON catch.
     */
    public Order parseTransfer(JSONObject item) {
        Order orderReturn = null;
        JSONArray details = null;
        try {
            orderReturn = new Order(UUID.fromString(item.getString("ID_GeraeteTransfer")));
            if (item.has("Datum")) {
                orderReturn.setDate(parseMsDate(item.getString("Datum")));
            }
            if (item.has("BelegNummer")) {
                orderReturn.setCountValue(item.getInt("BelegNummer"));
            }
            if (item.has("BelegStatus")) {
                orderReturn.setState(AppState.DeliveryState.fromValue(item.getInt("BelegStatus")));
            }
            if (item.has("Datum_Aenderung")) {
                orderReturn.time = parseMsDate(item.getString("Datum_Aenderung"));
            }
            if (item.has("BelegStatus")) {
                orderReturn.setState(AppState.DeliveryState.fromValue(item.getInt("BelegStatus")));
            }
            if (item.has("Infotext")) {
                if (!item.isNull("Infotext")) {
                    orderReturn.setText(item.getString("Infotext"));
                }
            }
            if (item.has("ID_Kostenstelle_Abgang")) {
                orderReturn.setCostCenter(AppState.getDatabase().getCostCenter(item.getInt("ID_Kostenstelle_Abgang"), "???"));
            }
            if (item.has("ID_Kostenstelle_Zugang")) {
                if (!item.isNull("ID_Kostenstelle_Zugang")) {
                    orderReturn.setBlock(AppState.getDatabase().getCostCenter(item.getInt("ID_Kostenstelle_Zugang"), "???"));
                }
            }
            if (item.has("ID_PersonalNr_Erfasser")) {
                orderReturn.setCount(item.getInt("ID_PersonalNr_Erfasser"));
            }
            if (item.has("ID_PersonalNr_Aenderung")) {
                orderReturn.setCount(item.getInt("ID_PersonalNr_Aenderung"));
            }
            if (item.has("ID_PersonalNr_Erfasser_Annahme")) {
                if (!item.isNull("ID_PersonalNr_Erfasser_Annahme")) {
                    orderReturn.setDeviceOrderId(item.getInt("ID_PersonalNr_Erfasser_Annahme"));
                }
            }
            if (item.has("ID_NextTransfer")) {
                if (!item.isNull("ID_NextTransfer")) {
                    orderReturn.setLinkedGuid(UUID.fromString(item.getString("ID_NextTransfer")));
                }
            }
            if (item.has("tbl_Geraete_Transfer_Position")) {
                details = item.getJSONArray("tbl_Geraete_Transfer_Position");
                for (int i = 0; i <= details.length() - 1; i++) {
                    JSONObject jsonObject1 = details.getJSONObject(i);
                    if (jsonObject1 != null) {
                        UUID itemIdGuid = UUID.fromString(jsonObject1.getString("ID_Guid"));
                        // Positions are matched by ID_Guid. An existing position is touched only
                        // when its delivered count changed, and its date then becomes now.
                        Position position = (Position) orderReturn.getItems().findByUuid(itemIdGuid);
                        if (position == null) {
                            Position add_pos = new Position(jsonObject1.getInt("ID_Kostenstelle"));
                            add_pos.guid = itemIdGuid;
                            add_pos.setDelivered(jsonObject1.getInt("geliefert"));
                            orderReturn.getItems().add(add_pos);
                        } else if (position.getDelivered() != jsonObject1.getInt("geliefert")) {
                            position.setDelivered(jsonObject1.getInt("geliefert"));
                            position.date = new Date();
                        }
                    }
                }
                orderReturn.setJobState(1);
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
            conn = HttpUtils.openGet(this.baseUrl + "/FahrzeugZeiten" + params, this.deviceId);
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
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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
        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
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
            HttpURLConnection conn = HttpUtils.openGet(url.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    Segment allowance = new Segment();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    allowance.startIndex = jsonObject1.getInt("ID_Zulage");
                    allowance.title = jsonObject1.getString("Bezeichnung");
                    allowance.endIndex = jsonObject1.getInt("ID_Zulagengruppe");
                    allowance.count = jsonObject1.getInt("ID_Zulagenuntergruppe");
                    allowance.subtitle = jsonObject1.getString("Hinweis");
                    allowance.footer = jsonObject1.getString("Einheit");
                    allowance.enabled = jsonObject1.getBoolean("Aktiv");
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
            if (ex2.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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
            HttpURLConnection conn = HttpUtils.openGet(this.baseUrl + "/ResetDeviceInfo" + append.append(HttpUtils.urlEncode(append2.toString())).toString(), this.deviceId);
            HttpUtils.readResponseBody(conn);
            HttpUtils.disconnectQuietly(conn);
        } catch (Exception ex) {
            Log.e(TAG, this.logPrefix + "Exception ResetDeviceInfo exception:" + ex.getMessage());
        }
    }

    /**
     * Loads the vehicles changed since the date in any of Datum_A, Datum_T or Datum_Z, or all
     * active ones.
     */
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
            HttpURLConnection conn = HttpUtils.openGet(url.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    StationInfo station = new StationInfo();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    station.name = jsonObject1.getString("Bezeichnung");
                    station.setId(jsonObject1.getInt("ID_Kostenstelle"));
                    station.zone = jsonObject1.getString("Fahrzeug_Art");
                    station.city = jsonObject1.getString("Seriennummer");
                    // Erstzulassung is dd.MM.yyyy text, so it is read with parseDate and not in
                    // the millisecond format.
                    if (jsonObject1.getString("Erstzulassung") != null) {
                        station.date = parseDate(jsonObject1.getString("Erstzulassung"));
                    }
                    if (jsonObject1.has("ID_Kostenstelle_ext")) {
                        if (!jsonObject1.isNull("ID_Kostenstelle_ext")) {
                            station.displayName = jsonObject1.getString("ID_Kostenstelle_ext");
                        }
                    }
                    if (jsonObject1.has("Scancode")) {
                        // Reading with get and String.valueOf also accepts a numeric Scancode, and
                        // upper-casing it makes letters compare without regard to case: "ab12" is
                        // stored as "AB12".
                        station.code = String.valueOf(jsonObject1.get("Scancode")).toUpperCase();
                    }
                    station.active = jsonObject1.getBoolean("Aktiv");
                    if (jsonObject1.has("ScanCode_Kunde")) {
                        if (!jsonObject1.isNull("ScanCode_Kunde")) {
                            station.unit = jsonObject1.getString("ScanCode_Kunde");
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
            if (ex2.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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
        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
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
            HttpURLConnection conn = HttpUtils.openGet(url.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    Progress group = new Progress();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    group.index = jsonObject1.getInt("ID_Zulagengruppe");
                    group.message = jsonObject1.getString("Bezeichnung");
                    group.done = jsonObject1.getBoolean("Aktiv");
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
            if (ex2.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(TAG, this.logPrefix + "IOException ZulagenGruppen ex:" + ex2.getMessage());
                throw new IOException(this.context.getString(R.string.error_Dataserver_network_error) + ex2.getMessage());
            }
        }
        return groups;
    }

    /**
     * Posts a registration. On 201 it stores the server ID, sets status 1, and returns the result
     * of saving locally. Any other status, or an exception, gives false.
     */
    public boolean sendRegistration(Registration registration) {
        StringBuilder url = new StringBuilder();
        url.append(this.baseUrl);
        url.append("/Anmeldung");
        try {
            JSONStringer data = JsonPayloadBuilder.buildAnmeldungStringer(registration, this.baseUrl);
            HttpURLConnection con = HttpUtils.openPost(url.toString(), this.deviceId);
            int response = HttpUtils.postStringer(con, data);
            if (response == HttpURLConnection.HTTP_CREATED) {
                JSONObject object = HttpUtils.readJsonObject(con).getJSONObject("d");
                registration.serverId = object.getInt("ID_Anmeldung");
                registration.status = 1;
                return registration.save();
            }
        } catch (Exception ex1) {
            Log.e(TAG, this.logPrefix + "SendAnmeldung :" + ex1.getMessage());
        }
        return false;
    }

    /**
     * Reads the company name from the Config function, or null when it is missing or unreadable.
     * The outer catch passes every Throwable on unchanged through rethrow.
     */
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
                    conn2 = HttpUtils.openGetWithHeaders(url.toString(), 10, this.deviceId, true);
                } else {
                    conn2 = HttpUtils.openGet(url.toString(), this.deviceId);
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
                if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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
        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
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
            HttpURLConnection conn = HttpUtils.openGet(url.toString(), this.deviceId);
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
            if (ex2.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(TAG, this.logPrefix + "IOException ZulagenUnterGruppen ex:" + ex2.getMessage());
                throw new IOException(this.context.getString(R.string.error_Dataserver_network_error) + ex2.getMessage());
            }
        }
        return subgroups;
    }

    /**
     * Posts an order; on 201 the server's ID_Auftrag is kept in order.minutes. 201, 204 and 404
     * count as success, and an exception as failure.
     */
    boolean sendOrder(Activity2 order, HourRecording hourrecord) {
        JSONObject jsonObject1 = null;
        StringBuilder url = new StringBuilder();
        url.append(this.baseUrl + "/Stundenerfassung_Auftraege");
        try {
            JSONStringer data = JsonPayloadBuilder.buildAuftragStringer(order, hourrecord, this.baseUrl);
            HttpURLConnection con = HttpUtils.openPost(url.toString(), this.deviceId);
            int response = HttpUtils.postStringer(con, data);
            if (response == HttpURLConnection.HTTP_CREATED) {
                jsonObject1 = HttpUtils.readJsonObject(con).getJSONObject("d");
                if (jsonObject1 != null && jsonObject1.has("ID_Auftrag")) {
                    order.minutes = jsonObject1.getInt("ID_Auftrag");
                }
            }
            return response == HttpURLConnection.HTTP_CREATED || response == HttpURLConnection.HTTP_NO_CONTENT || response == HttpURLConnection.HTTP_NOT_FOUND;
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
            HttpURLConnection conn = HttpUtils.openGet(this.baseUrl + "/Formeln" + params.toString(), this.deviceId);
            JSONArray jsonArray = HttpUtils.readResultsArray(conn);
            try {
                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                    Picture picture = new Picture();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    picture.id = jsonObject1.getInt("ID_Formel");
                    picture.title = jsonObject1.getString("Bezeichnung");
                    picture.data = Base64.decode(jsonObject1.getString("Bild"), 0);
                    picture.description = jsonObject1.getString("Formel");
                    picture.code = jsonObject1.getString("FN_REB");
                    picture.note = jsonObject1.getString("Hinweis");
                    picture.unit = jsonObject1.getString("Kuerzel");
                    picture.cached = jsonObject1.getBoolean("Aktiv");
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
            if (ex2.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(TAG, this.logPrefix + "IOException getFormeln ex:" + ex2.getMessage());
                throw new IOException(this.context.getString(R.string.error_Dataserver_network_error) + ex2.getMessage());
            }
        }
        return formeln;
    }

    public void setFirebaseId(String fireBaseId) throws IOException {
        // The values are URL-encoded first and then wrapped in quotes, so the quotes themselves
        // are not encoded.
        StringBuilder query = new StringBuilder().append("?").append("ID=").append(String.format("'%s'", new Object[]{URLEncoder.encode(this.deviceId, "UTF8")})).append("&FirebaseID=").append(String.format("'%s'", new Object[]{URLEncoder.encode(fireBaseId, "UTF8")})).append("&$format=json");
        try {
            // The answer is not read. A 404 is ignored; other server errors become an IOException.
            HttpUtils.disconnectQuietly(HttpUtils.openGet(this.baseUrl + "/setFireBaseID" + query.toString(), this.deviceId));
        } catch (WCFioException ex) {
            if (ex.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                ex.printStackTrace();
                Log.e(TAG, this.logPrefix + "IOException setFireBaseID exception:" + ex.getMessage());
                throw new IOException(ex.getMessage());
            }
        }
    }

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
                if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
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
                    // A photo that fails to parse is logged with its ID and skipped; the others
                    // are still returned.
                    try {
                        fotoId = 0;
                        JSONObject foto = jsonArray.getJSONObject(i);
                        if (foto == null) continue;

                        fotoId = foto.getInt("FotoId");
                        // The local record for the photo is reused. quality holds the server's
                        // FotoId, and a photo without a plate is marked "SERVER".
                        PhotoRecord fotoRecord = AppState.getDatabase().getPhotoRecord(fotoId);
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

        // With blocks 3 and 5, the filter gains " and (ID_Bereich eq 3 or ID_Bereich eq 5 )".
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

        // A null or non-positive cost-center ID adds no cost-center condition.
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

    /**
     * Creates a documentation without a server ID by POST, or updates the one with an ID by PUT,
     * and marks it submitted on success.
     */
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
                        // On an update only photos with quality 0 are tied to the documentation.
                        // loadMiniThumbnails stores the server FotoId in quality, so these are the
                        // photos without one.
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
                        // With the ID reset to 0, the next send takes the POST branch and creates
                        // the documentation anew.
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
                        obj2.remove(obj2.keys().next());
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

    /**
     * Reports a delivery of a transfer and returns the GUID the server answers with; a JSON error
     * gives null.
     */
    public UUID sendDeliveryUpdate(ActivitySavedConfiguration acc,
                                 String uuid) throws IOException   {

        StringBuilder params = new StringBuilder("?");
        params.append("UUID=");
        params.append(HttpUtils.urlEncode(("'" + acc.uuid.toString() + "'")));
        params.append("&ID_Erfasser=");
        params.append(String.valueOf(AppState.getSettings().getEmployeeId()));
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

    /**
     * Uses POST for a new report and PUT to its ID otherwise. A report without a device ID returns
     * false before any request, but recordDate is set to now first in every case. 201, 204 and 404
     * count as sent, and on 201 the new ID is stored, so the next send is a PUT.
     */
    boolean sendGeraeteMeldung(GeraeteMeldung message) {
        String id = message.getId() > 0 ? "(" + String.valueOf(message.getId()) + ")" : "";
        message.recordDate = new Date();
        StringBuilder urlString = new StringBuilder();
        urlString.append(this.baseUrl + "/GeraeteMeldungen" + id);
        if (message.getGeraetId() <= 0) {
            return false;
        }
        boolean sent = false;
        int status = 0;
        try {
            JSONStringer payload = JsonPayloadBuilder.buildGeraeteMeldungStringer(message, this.baseUrl);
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

        // This method never throws: every failure leaves the defaults of this fresh object, and
        // counters that are null keep theirs. The request timeout is 3.
        GeraeteTelematik telematik = new GeraeteTelematik();
        try {
            URLEncoder.encode(params.toString(), "UTF8");
            HttpURLConnection connection = HttpUtils.openGetWithHeaders(baseUrl + "/getGeraeteTelematik" + params.toString(), 3, deviceId, false);

            JSONObject jsonObject = HttpUtils.readJsonObject(connection);
            try {
                JSONObject obj1 = jsonObject.getJSONObject("d");
                JSONObject obj2 = obj1.getJSONObject("getGeraeteTelematik");

                if (!obj2.isNull("KmZaehlerLow")) telematik.startKm = obj2.getDouble("KmZaehlerLow");
                if (!obj2.isNull("KmZaehlerHigh")) telematik.endKm = obj2.getDouble("KmZaehlerHigh");
                if (!obj2.isNull("StdZaehlerLow")) telematik.startHours = obj2.getDouble("StdZaehlerLow");
                if (!obj2.isNull("StdZaehlerHigh")) telematik.endHours = obj2.getDouble("StdZaehlerHigh");
                if (!obj2.isNull("FullPercent")) telematik.fullPercent = obj2.getDouble("FullPercent");
                if (!obj2.isNull("RuntimeHours")) telematik.runtimeHours = obj2.getDouble("RuntimeHours");

                telematik.dateTimeLow = parseMsDate(obj2.getString("DateTimeLow"));
                telematik.dateTimeHigh = parseMsDate(obj2.getString("DateTimeHigh"));

                // remove all keys
                while (obj1.keys().hasNext()) {
                    obj1.remove(obj1.keys().next());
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

    /**
     * The transfer date is set to now first, and a transfer without items returns false without a
     * request. 201, 204 and 404 count as sent; on 201 the server's BelegNummer is stored.
     */
    public boolean sendGeraeteTransfer(Order transfer) {
        transfer.setDate(new Date());

        StringBuilder urlString = new StringBuilder();
        urlString.append(this.baseUrl + "/Geraete_Transfer");
        if (transfer.getItems().size() <= 0) {
            return false;
        }
        boolean sent = false;
        int status = 0;
        try {
            JSONStringer localJSONStringer = JsonPayloadBuilder.buildGeraeteTransferStringer(transfer, this.baseUrl, AppState.getSettings().getEmployeeId());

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

        // The parameter hides the field: the query carries the counter's device ID, and the header
        // carries this.deviceId. Every failure returns 0, which cannot be told apart from a real
        // reading of 0.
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
                    obj1.remove(obj1.keys().next());
                }
            } catch (JSONException e) {
                if (e.getMessage() == "No value for d")
                    throw new WCFioException(context.getString(R.string.error_Dataserver));

                Log.e("bau-mobil", logPrefix + "JSON Exception getGeraetZahlerStand :" + e.getMessage());
            }

        } catch (WCFioException e) {
            if (e.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                e.printStackTrace();
                Log.e("bau-mobil", logPrefix + "IOException getGeraetZahlerStand exception:" + e.getMessage());
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + "Exception getGeraetZahlerStand exception:" + e.getMessage());
        }

        return value;
    }

    /**
     * time is set to now before the check, and a record with an ID of 0 or less returns false
     * without a request. A record with a count goes out as PUT, otherwise as POST; on 201 the
     * server's ID is stored in its count.
     */
    public boolean sendGeraeteVeraenderung(Project proyecto) {
        String id = proyecto.getCount() > 0 ? "(" + String.valueOf(proyecto.getId()) + ")" : "";
        proyecto.time = new Date();
        StringBuilder urlString = new StringBuilder();
        urlString.append(this.baseUrl + "/GeraeteVeraenderung" + id);
        if (proyecto.getId() <= 0) {
            return false;
        }
        boolean sent = false;
        int status = 0;
        try {
            JSONStringer localJSONStringer = JsonPayloadBuilder.buildGeraeteVeraenderungStringer(proyecto, this.baseUrl, AppState.getSettings().getEmployeeId());

            HttpURLConnection conn;
            if (proyecto.getCount() > 0) {
                conn = HttpUtils.openPut(urlString.toString(), deviceId);
            } else {
                conn = HttpUtils.openPost(urlString.toString(), deviceId);
            }
            status = HttpUtils.postStringer(conn, localJSONStringer);
            if (status == HttpURLConnection.HTTP_CREATED) {
                JSONObject result = HttpUtils.readJsonObject(conn);
                proyecto.setCount(result.getJSONObject("d").getInt("ID"));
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

        if(AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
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
                        String key = obj2.keys().next();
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
            if (e.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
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

        TimesheetRecord timeEntry = AppState.getDatabase().findTimesheetRecord(leistungerfassung.rank);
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
                    // Only a 500 rebuilds the payload without the UUID; after any other error the
                    // second try resends the first payload. A missing timesheet throws on the
                    // first pass, and the method ends in false.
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
        // The method starts from the locally stored device or vehicle and overwrites its fields
        // with the server's details. A JSON error leaves the local values; IOExceptions are
        // rethrown with the message only.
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
        if (cc.kind == "GE") {
            type = "GE";
            GeContent geContent = AppState.getDatabase().getDevice(id);
            content = new DetailedContent(type, geContent.getId(), geContent.name,
                    geContent.dueDate, geContent.description, geContent.note,
                    geContent.locked, geContent.category, geContent.amount, geContent.createdDate,
                    geContent.checked, geContent.unit, geContent.active);
            serviceName = "getGeraeteDetails";
            url = baseUrl + "/getGeraeteDetails" + urlStringBuilder.toString();
        } else {
            type = "FA";
            StationInfo fa = AppState.getDatabase().getVehicle(id);
            content = new DetailedContent(type, fa.getId(), fa.name,
                    fa.date, fa.zone, fa.city,
                    false, 0, 0, null,
                    false, fa.unit, fa.active);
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
                content.average = jsonObject.getDouble("SizeLength");
                content.limit = jsonObject.getDouble("SizeWidth");
                content.height = jsonObject.getDouble("Stundenvorgabe");
                content.material = jsonObject.getString("Kennzeichen");
                content.maxValue = jsonObject.getDouble("Leistung_KW");
                content.reference = jsonObject.getString("Modellschluessel");
                content.minValue = jsonObject.getDouble("ZuladungKG");
                content.weight = jsonObject.getDouble("ZulGesGewichtKG");
                content.approved = jsonObject.getBoolean("HasMerkmale");
                content.priority = jsonObject.getInt("ID_Fahrer");
                content.archived = jsonObject.getBoolean("Privatnutzung");
                if (!jsonObject.isNull("Erstzulassung"))
                    content.modifiedAt = parseMsDate(jsonObject.getString("Erstzulassung"));
                if (!jsonObject.isNull("AktuellerStandDatum"))
                    content.expiresAt = parseMsDate(jsonObject.getString("AktuellerStandDatum"));
                if (!jsonObject.isNull("hasPhoto"))
                    content.guid = UUID.fromString(jsonObject.getString("hasPhoto"));
                if (jsonObject.has("KMBS_Stand_Einheit"))
                    content.remarks = jsonObject.getString("KMBS_Stand_Einheit");

                if (content.kind == "GE") {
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
        // A missing timesheet throws inside the try and gives false. This payload is always built
        // without a UUID.
        TimesheetRecord timesheet =  AppState.getDatabase().findTimesheetRecord(act.subId);
        try {
            jsonObject = JsonPayloadBuilder.buildLeistungserfassungLvObject(act, baseUrl, timesheet.getStartDate(), timesheet.getWorkedMinutes(), null);
            urlConnection = HttpUtils.openPost(urlStringBuilder.toString(), deviceId);
            responseCode = HttpUtils.postJsonObject(urlConnection, jsonObject);
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                String header = HttpUtils.readResponseBody(urlConnection);
                Log.e("bau-mobil", logPrefix + "SendLeistungErfassungLV " + header);
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + "SendLeistungErfassungLV :" + e.getMessage());
            return result;
        }
        return responseCode == HttpURLConnection.HTTP_CREATED ? true : false;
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
                    // The device ID goes into code, and the transfer ID is kept as text in label.
                    item.label = jsonObject.getString("IDTransfer");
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
        TimesheetRecord timesheet =  AppState.getDatabase().findTimesheetRecord(ws.status);
        int errorCountOneMoreTries = 0;
        String errorMessageString;

        // errorCountOneMoreTries counts the attempts. After the second one the loop breaks, and
        // false is returned unless a primary-key message was seen.
        while (responseCode != HttpURLConnection.HTTP_CREATED) {
            if (errorCountOneMoreTries > 1)
                break;
            else {
                try {
                    if (errorCountOneMoreTries == 0) {
                        jsonObject = JsonPayloadBuilder.buildLeistungserfassungLvMainStringer(ws, baseUrl, timesheet.getStartDate(), timesheet.getWorkedMinutes(), timesheet.getUuid());
                    }
                    errorCountOneMoreTries = errorCountOneMoreTries+1;

                    if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
                        jsonObject = JsonPayloadBuilder.buildLeistungserfassungLvMainStringer(ws, baseUrl, timesheet.getStartDate(), timesheet.getWorkedMinutes(), null);

                urlConnection = HttpUtils.openPost(urlStringBuilder.toString(), deviceId);
                responseCode = HttpUtils.postStringer(urlConnection, jsonObject);
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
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
        return responseCode == HttpURLConnection.HTTP_CREATED ? true : false;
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
                    item.name = jsonObject.getString("Bezeichnung");
                    item.setId( jsonObject.getInt("ID_Kostenstelle"));
                    item.note = jsonObject.getString("Geraete_Art");
                    item.description = jsonObject.getString("Seriennummer");
                    item.locked = jsonObject.getBoolean("Leistungsgeraet");

                    // Anschaffungsdatum is dd.MM.yyyy text, so it is read with parseDate.
                    if (jsonObject.getString("Anschaffungsdatum") != null)
                        item.dueDate = parseDate(jsonObject.getString("Anschaffungsdatum"));

                    if (jsonObject.has("Scancode"))
                        item.code = String.valueOf(jsonObject.get("Scancode")).toUpperCase();

                    item.active = jsonObject.getBoolean("Aktiv");
                    item.category = jsonObject.getInt("ZusatzEingabe");
                    item.amount = jsonObject.getDouble("ZaehlerStand");
                    // ZaehlerVonTelematik, ID_Kostenstelle_ext and ScanCode_Kunde are optional;
                    // missing or null values keep the defaults.
                    if (jsonObject.has("ZaehlerVonTelematik"))
                        item.checked = jsonObject.getBoolean("ZaehlerVonTelematik");

                    if (jsonObject.has("ID_Kostenstelle_ext"))
                        if (jsonObject.isNull("ID_Kostenstelle_ext") == false)
                            item.displayName = jsonObject.getString("ID_Kostenstelle_ext");
                    if (jsonObject.has("ScanCode_Kunde"))
                        if (jsonObject.isNull("ScanCode_Kunde") == false)
                            item.unit = jsonObject.getString("ScanCode_Kunde");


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
            if (e.statusCode != HttpURLConnection.HTTP_NOT_FOUND)
            {
                Log.e("bau-mobil", logPrefix + "IOException getGeraeteList exception:" + e.getMessage());
                throw new IOException(e.getMessage());
            }
        }
        return list;
    }
}
