package app.sync;

import android.content.Context;
import android.util.Log;

import app.model.BatchBody;
import app.model.TimeOfDay;
import app.model2.Article;
import app.model2.AuftraggeberEntry;
import app.model2.CostItem;
import app.model2.MaterialRecord;
import app.model2.Order;
import app.model2.OrderRecord;
import app.model2.PendingUpload;
import app.model2.ShiftSegment;
import app.model2.TimeEntry2;
import app.model2.TripRecord;
import app.model2.Voucher;
import state.AppState;

import de.bravonor.baumobil.R;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BauApiClient {
    private String    baseUrl;
    private String    deviceId;
    private String    host;
    private int       port;

    private Context context;
    private final String logTag = "bau-mobil";
    private final String logPrefix = BauApiClient.class.getSimpleName() + ", ";

    public BauApiClient(String host, int port, String deviceId, Context context, boolean useHttp) {
        if (useHttp) {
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
        return s.replaceAll("[^\\x00-\\x7F]", "")
                .replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "")
                .replaceAll("\\p{C}", "")
                .replaceAll("'", "")
                .trim();
    }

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

    private String optStringOrNull(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }


    private TimeOfDay parseTimeOfDay(String time) {
        TimeOfDay tod = new TimeOfDay(0.0);
        try {
            int startIdx = time.indexOf("(");
            int endIdx = time.indexOf(")");
            if (!time.equalsIgnoreCase("null")) {
                Calendar cal = new GregorianCalendar();
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(Long.parseLong(time.substring(startIdx+1, endIdx)));
                tod = new TimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            }
        } catch (Exception e) {
            Log.e(logTag, logPrefix + e.getMessage());
        }

        return tod;
    }

    // Reads the milliseconds between the parentheses of the given value.
    private Date parseMsDate(String time) {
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
                cal.add(Calendar.MILLISECOND, (cal.getTimeZone().getRawOffset() + cal.getTimeZone().getDSTSavings()) * -1);
                date = cal.getTime();
            }
        } catch (Exception e) { Log.e(logTag, logPrefix + e.getMessage()); }

        return date;
    }

    private OrderRecord parseOrder(JSONObject jsonOrder) {
        OrderRecord tmpOrder = new OrderRecord();
        try {
            UUID originalId = UUID.fromString(jsonOrder.getString("ID_Guid"));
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
            for (int x=0; x<=order_positions.length()-1; x++) {
                JSONObject jsonPosition = order_positions.getJSONObject(x);
                if (jsonPosition != null) {
                    UUID itemId = UUID.fromString(jsonPosition.getString("ID_Guid"));
                    Article art = AppState.getDatabase().getArticle(jsonPosition.getInt("ID_Artikel"));
                    PendingUpload item = (PendingUpload) tmpOrder.positions.findByGuid(itemId);
                    if (item == null) {
                        item = new PendingUpload(art, tmpOrder.orderId) ;
                        item.localId = UUID.fromString(jsonPosition.getString("ID_Guid"));
                        tmpOrder.positions.add(item);
                    }
                    item.startValue = jsonPosition.getDouble("Menge");
                    item.endValue = jsonPosition.getDouble("MengeGeliefert");
                    if (!jsonPosition.isNull("Bemerkung")) item.title = jsonPosition.getString("Bemerkung");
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

    public boolean sendEmployeeServiceRecord(ShiftSegment shift, Integer personalNr) {
        String rawUrl = baseUrl + "/Leistungserfassung_BAS_Mitarbeiter?$format=json";
        TimeEntry2 tec = AppState.getDatabase().getTimeEntry(shift.count);

        if (tec == null) return true;

        try {
            JSONStringer json = JsonPayloadBuilder.buildLeistungserfassungBasMitarbeiterStringer(shift,baseUrl,tec.getStartDate(),tec.getWorkedMinutes(),personalNr,tec.getUuid());

            HttpURLConnection connection = HttpUtils.openPost(rawUrl.toString(), this.deviceId);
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

    public ArrayList<TripRecord> getExpiredQualifications(String kostenstellen) {
        ArrayList<TripRecord> geraete = new ArrayList<TripRecord>();
        try {
            StringBuilder url = new StringBuilder().append("?");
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
            if (e.n != 404) {
				e.printStackTrace();
				Log.e(logTag, logPrefix + "IOException getGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + e.getMessage());
				
			}
        } catch (Exception e) { Log.e(logTag, logPrefix + "Exception getGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + e.getMessage()); }

        return geraete;
    }

    public boolean sendLvRecord(Voucher voucher) {
        String rawUrl = baseUrl + "/LVPositionen?$format=json";

        TimeEntry2 tec = AppState.getDatabase().getTimeEntry(voucher.periodId);

        if (tec == null) return true;

        try {
            JSONStringer json = JsonPayloadBuilder.buildLvPositionStringer(voucher,baseUrl,tec.getStartDate(),tec.getWorkedMinutes());
            HttpURLConnection connection = HttpUtils.openPost(rawUrl.toString(), this.deviceId);
            int responseCode = HttpUtils.postStringer(connection, json);
            return responseCode == HttpURLConnection.HTTP_CREATED;
        } catch (Exception e) { Log.e (logTag, logPrefix + "SendLeistungErfassungLV :" + e.getMessage()); }

        return false;
    }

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
                while ( jsonD.keys().hasNext() )
                    jsonD.remove(jsonD.keys().next().toString());
            } catch (JSONException e)
            {
				if(e.getMessage() == "No value for d")
                {
					throw new WCFioException(context.getString(R.string.error_Dataserver));
				}
				Log.e(logTag, logPrefix + "JSON Exception GetGeraeteOnKostenstellenWithExpiredQualificationCount :" + e.getMessage());
			}
        } catch (WCFioException e) {
            if (e.n != 404) {
				e.printStackTrace();
				Log.e(logTag, logPrefix + "IOException GetGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + e.getMessage());				
			}
        } catch (Exception e) { Log.e(logTag, logPrefix + "Exception GetGeraeteOnKostenstellenWithExpiredQualificationCount exception:" + e.getMessage()); }

        return count;
    }

    boolean sendDeliveryNote(MaterialRecord record) throws IOException
    {
        StringBuilder url = new StringBuilder().append(baseUrl + "/Materialerfassung_Lieferschein?$format=json");
        int responseCode;

        try {
            JSONObject json = JsonPayloadBuilder.buildLieferscheinObject(record,baseUrl);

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

    boolean sendDeliveryNoteBatch(MaterialRecord record) throws IOException {
        StringBuilder url = new StringBuilder().append(this.baseUrl + "/Materialerfassung_Lieferschein?$format=json");
        try {
            JSONStringer jsonStr = JsonPayloadBuilder.buildLieferscheinStringer(record, this.baseUrl);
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

            String boundary = UUID.randomUUID().toString();
            String changesetBoundary = UUID.randomUUID().toString();
            StringBuilder batch = new StringBuilder();

            try {

                connection = HttpUtils.openBatch(this.baseUrl + "/$batch", boundary, this.deviceId);

                MultipartBatchBuilder builder = new MultipartBatchBuilder(this.baseUrl, this.host, this.port);
                batch.append("--" + boundary + MultipartBatchBuilder.NEWLINE)
                        .append(MultipartBatchBuilder.MULTIPART_CONTENT_TYPE + changesetBoundary + MultipartBatchBuilder.NEWLINE + MultipartBatchBuilder.NEWLINE);

                BatchBody batchBody = builder.buildMaterialBatch(record, changesetBoundary);
                int totalCount = 0 + batchBody.getPartCount();
                int batchResponseCode = HttpUtils.postBody(connection, batch.append(batchBody.getContent()).append(builder.buildCloseBoundary(boundary,changesetBoundary)).toString());
                if (batchResponseCode != HttpURLConnection.HTTP_ACCEPTED) {
                    throw new WCFioException(context.getString(R.string.error_Dataserver) + HttpUtils.readErrorResponse(batchResponseCode, connection));
                } else {
                    String bodyStr = HttpUtils.readResponseBody(connection);
                    int count = builder.countSuccessfulParts(bodyStr);
                    if (count != totalCount) {
                        if (count == -1) {
                            Log.e(logTag, logPrefix +  "Update faile because of duplicate Guid:");
                        } else
                            Log.e(logTag, logPrefix + "Transmit Error:" + bodyStr);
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

    boolean sendQuantityCalculation(CostItem ci, int personalNr) {
        StringBuilder url = new StringBuilder().append(baseUrl + "/MengenermittlungEinzelwerte");

        try {
            JSONObject json = JsonPayloadBuilder.buildMengenermittlungEinzelwertObject(ci,ci.date,personalNr);
            HttpURLConnection connection = HttpUtils.openPost(url.toString(), this.deviceId);
            int responseCode = HttpUtils.postJsonObject(connection, json);
            return responseCode == HttpURLConnection.HTTP_CREATED;
        } catch (Exception e) { Log.e(logTag, logPrefix + "SendMengenErmittlung :" + e.getMessage()); }

        return false;
    }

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
                    tmp.company = jsonContact.getString("Firma");
                    tmp.supplement = jsonContact.getString("Zusatz");
                    tmp.street = jsonContact.getString("Strasse");
                    tmp.city = jsonContact.getString("Ort");
                    tmp.district = jsonContact.getString("Ortsteil");
                    tmp.description = jsonContact.getString("Beschreibung");
                    tmp.postalCode = jsonContact.getString("Postleitzahl");
                    tmp.email = jsonContact.getString("Email");
                    tmp.phone = jsonContact.getString("Telefon");
                    tmp.active = jsonContact.getBoolean("Aktiv");
                    if (jsonContact.has("Lieferant"))
                        tmp.supplier = jsonContact.getBoolean("Lieferant");

                    tmp.active = jsonContact.getBoolean("Aktiv");

                    try {
                        if (jsonContact.has("KontaktArt"))
                            tmp.contactType = jsonContact.getInt("KontaktArt");
                    } catch (Exception e) {
                    }

                    contacts.add(tmp);
                    while (jsonContact.keys().hasNext())
                        jsonContact.remove((String) jsonContact.keys().next());
                }
            } catch (JSONException e) { if (e.getMessage().equals("No value for d"))
				{
					throw new IOException(context.getString(R.string.error_Dataserver));
				}
				Log.e(logTag, logPrefix + "JSON Exception getKontakte:" + e.getMessage()); }
            HttpUtils.disconnectQuietly(connection);
        } catch (WCFioException e) {
            if (e.n != 404) {
				Log.e(logTag, logPrefix  + "IOException getKontakte ex:" + e.getMessage());
				throw new IOException(context.getString(R.string.error_Dataserver_network_error) + e.getMessage() + e.getMessage());
            }
        }

        return contacts;
    }

}
