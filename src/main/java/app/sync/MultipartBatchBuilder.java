/*
 * Turns the child rows of a record into the parts of one OData $batch change set, one POST request
 * per row. Each build method walks one kind of row, skips the rows that do not apply, renders each
 * kept row with JsonPayloadBuilder and wraps it through part, which adds the change-set delimiter,
 * the part headers and the embedded HTTP request. The returned BatchBody holds the joined text and
 * the number of requests in it. The server address given to the constructor is shared by every
 * part. buildBatchEnd supplies the closing delimiters, and countSuccessfulResponses reads the
 * server's multipart reply.
 */
package app.sync;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONStringer;

import app.model.BatchBody;
import app.model2.Activity2;
import app.model2.Assignment;
import app.model2.ContractorWorker;
import app.model2.DeviceTimesheet;
import app.model2.EmployeeEntry;
import app.model2.EntryItem;
import app.model2.HourRecording;
import app.model2.MaterialRecord;
import app.model2.NachunternehmerErfassung;
import app.model2.PlanningEntry;
import app.model2.PlanningRemark;
import app.model2.TimeEntry;
import app.model.TimeOfDay;

import java.util.Calendar;

/**
 * Builds the parts of an OData $batch request (multipart/mixed), used for servers older than 1.7.405 that
 * cannot take a record with its children in one POST: each child row becomes one POST inside a change set.
 */
class MultipartBatchBuilder {
    /**
     * The trailing comma joins the class name to each message, as in "MultipartBatchBuilder,batch
     * refused: record exists".
     */
    private static final String logTag = MultipartBatchBuilder.class.getSimpleName() + ",";

    /**
     * MIME and HTTP line ends are CRLF, so every line of a part ends with this pair rather than a
     * bare LF.
     */
    static final String newline = "\r\n";
    /**
     * Header prefix for the outer batch; the boundary string is appended right after the "=".
     */
    static final String multipartContentType = "Content-Type: multipart/mixed; boundary=";

    /**
     * Used twice: as the path prefix of each POST line and as an argument of the JSON builders.
     */
    private final String baseUrl;
    /**
     * Host and port together form the Host header of every embedded request, as in "Host:
     * host:port".
     */
    private final String host;
    private final int port;

    MultipartBatchBuilder(String baseUrl, String host, int port) {
        this.baseUrl = baseUrl;
        this.host = host;
        this.port = port;
    }

    /** The material entries of a delivery note whose header already has its server id (record.getCount()). */
    BatchBody buildMaterialBatch(MaterialRecord record, String changeset) throws JSONException {
        // When the record has no entries, the body stays empty and its count is 0.
        Parts body = new Parts();
        for (EntryItem item : record.getEntries()) {
            body.add(part(changeset, "/Materialerfassung",
                    JsonPayloadBuilder.buildMaterialEntryStringer(item, record.getDate(), baseUrl, record.getCount())));
        }
        return body.toBatchBody();
    }

    /** The Stundenerfassung header itself. */
    BatchBody buildRecordingPart(HourRecording recording, String changeset) throws JSONException {
        Parts body = new Parts();
        // Always exactly one part, so the BatchBody count is 1.
        body.add(part(changeset, "/Stundenerfassung",
                JsonPayloadBuilder.buildStundenerfassungStringer(recording, baseUrl, recording.getRecordDateMidnight(), recording.getEmployeeCountValue())));
        return body.toBatchBody();
    }

    /** The order (Auftrag) the rows belong to, if any. */
    BatchBody buildActivityPart(HourRecording recording, String changeset, Activity2 order) throws JSONException {
        Parts body = new Parts();
        // With no order, nothing is added and the result is an empty body with count 0.
        if (order != null) {
            body.add(part(changeset, "/Stundenerfassung_Auftraege", JsonPayloadBuilder.buildAuftragStringer(order, recording, baseUrl)));
        }
        return body.toBatchBody();
    }

    /** The employees' work blocks. */
    BatchBody buildHoursPart(HourRecording recording, String changeset, Activity2 order) throws JSONException {
        Parts body = new Parts();
        // Start and end times are placed on this midnight date by timeOnDay.
        Date day = recording.getRecordDateMidnight();
        for (EmployeeEntry employee : recording.getEntries()) {
            for (PlanningEntry block : employee.workItems) {
                // Blocks of another order are skipped. Blocks missing a start or an end are
                // skipped too, because timeOnDay would dereference the null time.
                if (!belongsToOrder(order, block.flags) || block.startFrame == null || block.endFrame == null) continue;
                body.add(part(changeset, "/Stundenerfassung_Mitarbeiter",
                        JsonPayloadBuilder.buildStundenerfassungMitarbeiterStringer(block, baseUrl, timeOnDay(day, block.startFrame),
                                timeOnDay(day, block.endFrame), block.computeWorkHours(), block.totalPause, day,
                                recording.getEmployeeCountValue(), day, orderIdOrNull(block.flags), recording.getRecordUuid())));
            }
        }
        return body.toBatchBody();
    }

    /** The devices' blocks and the drivers of the vehicles. */
    BatchBody buildEquipmentPart(HourRecording recording, String changeset, Activity2 order) throws JSONException {
        Parts body = new Parts();
        Date day = recording.getRecordDateMidnight();
        for (DeviceTimesheet device : recording.getDevices()) {
            // A device whose entry list is null adds no parts rather than failing.
            if (device.entries == null) continue;
            for (TimeEntry block : device.entries) {
                if (!belongsToOrder(order, block.sourceId) || block.startTime == null || block.endTime == null) continue;
                // The standstill is the break expressed as decimal hours, or 0.0 when the block
                // has no break.
                double standstill = block.breakTime != null ? block.breakTime.getDecimalHours() : 0.0;
                body.add(part(changeset, "/Stundenerfassung_Geraete",
                        JsonPayloadBuilder.buildGeraetStringer(block, baseUrl, timeOnDay(day, block.startTime), timeOnDay(day, block.endTime),
                                block.hours, standstill, day, recording.getEmployeeCountValue(), day, orderIdOrNull(block.sourceId),
                                recording.getRecordUuid())));
            }
        }
        for (Assignment driver : recording.getVehicles()) {
            // A vehicle assignment without a cost center is not sent as a driver row.
            if (!belongsToOrder(order, driver.kind) || driver.costCenter == null) continue;
            body.add(part(changeset, "/Stundenerfassung_Fahrer",
                    JsonPayloadBuilder.buildFahrerStringer(driver, baseUrl, day, recording.getEmployeeCountValue(),
                            orderIdOrNull(driver.kind), recording.getRecordUuid())));
        }
        return body.toBatchBody();
    }

    /** Extra info, weather and processed quantity (Abbruchmenge) per site. */
    BatchBody buildAttachmentPart(HourRecording recording, String changeset, Activity2 order) throws JSONException {
        Parts body = new Parts();
        Date day = recording.getRecordDateMidnight();
        Integer employeeId = recording.getEmployeeCountValue();
        // One remark can yield zero to three parts (info, weather, quantity), each with its own
        // condition below.
        for (PlanningRemark remark : recording.getVehicleAssignments()) {
            if (!belongsToOrder(order, remark.flags)) continue;
            Integer orderId = orderIdOrNull(remark.flags);
            if (remark.text != null && remark.text.length() > 0) {
                body.add(part(changeset, "/Stundenerfassung_Info",
                        JsonPayloadBuilder.buildStundenerfassungInfoStringer(remark, baseUrl, day, employeeId, orderId, recording.getRecordUuid())));
            }
            // A negative position means no weather was chosen, so no weather part is added.
            if (remark.position >= 0) {
                body.add(part(changeset, "/Stundenerfassung_Wetter",
                        JsonPayloadBuilder.buildStundenerfassungWetterStringer(remark, baseUrl, day, employeeId, orderId, recording.getRecordUuid())));
            }
            // The quantity part needs both a positive rate and a record UUID; a rate of 0.0 or a
            // missing UUID drops it.
            if (remark.rate > 0.0 && recording.getRecordUuid() != null) {
                body.add(part(changeset, "/Stundenerfassung_Abbruchmenge",
                        JsonPayloadBuilder.buildAbbruchmengeStringer(remark, baseUrl, day, employeeId, orderId, recording.getRecordUuid())));
            }
        }
        return body.toBatchBody();
    }

    /** The worker rows of a subcontractor record whose header already has its server id. */
    BatchBody buildSubcontractorPart(NachunternehmerErfassung entry, String changeset) throws JSONException {
        Parts body = new Parts();
        for (Object worker : entry.workers) {
            // workers is iterated as plain Object, so an element of any other type throws
            // ClassCastException here.
            ContractorWorker contractorWorker = (ContractorWorker) worker;
            // Written as a negated comparison so that both negative totals and NaN are skipped,
            // since every comparison with NaN is false.
            if (!(contractorWorker.getTotalHours() >= 0.0)) continue;
            body.add(part(changeset, "/NachunternehmerErfassungMitarbeiter",
                    JsonPayloadBuilder.buildNachunternehmerMitarbeiterStringer(contractorWorker, baseUrl, entry.id)));
        }
        return body.toBatchBody();
    }

    /** Closes the change set and the batch. */
    String buildBatchEnd(String boundary, String changeset) {
        // The inner change set must close before the outer batch. For example, changeset "cs" and
        // boundary "b" give "--cs--\r\n--b--\r\n".
        return "--" + changeset + "--" + newline + "--" + boundary + "--" + newline;
    }

    /**
     * Counts the requests the server answered with success (201 Created or 204 No Content).
     * Returns -1 when the server refused a row because it already has it (duplicate key).
     */
    int countSuccessfulResponses(String response) {
        // A null reply counts as zero successes.
        if (response == null) return 0;
        // The duplicate-key check runs before counting, and -1 keeps a refused record apart from a
        // reply with zero successes.
        if (response.contains("PK_tbl_") || response.contains("duplicate key")) {
            Log.e("bau-mobil", logTag + "batch refused: record exists");
            return -1;
        }
        int count = 0;
        // Splitting on an optional CR accepts replies with either CRLF or LF line ends.
        for (String line : response.split("\r?\n")) {
            String trimmed = line.trim();
            // Only HTTP/1.1 status lines count, after trimming indentation. For example, a reply
            // with two "HTTP/1.1 201" lines and one "HTTP/1.1 400" line gives 2, which can be set
            // against the part count of the BatchBody.
            if (trimmed.startsWith("HTTP/1.1 201") || trimmed.startsWith("HTTP/1.1 204")) count++;
        }
        return count;
    }

    /** One POST request inside the change set. */
    private String part(String changeset, String entitySet, JSONStringer json) {
        // Layout: delimiter, part headers, blank line, request line and headers, blank line, JSON
        // body. For example, entitySet "/Materialerfassung" gives the line "POST " + baseUrl +
        // "/Materialerfassung HTTP/1.1".
        String payload = json.toString();
        return "--" + changeset + newline
                + "Content-Type: application/http" + newline
                + "Content-Transfer-Encoding: binary" + newline
                + newline
                + "POST " + baseUrl + entitySet + " HTTP/1.1" + newline
                + "Host: " + host + ":" + port + newline
                + "Content-Type: application/json;charset=UTF-8" + newline
                + "Accept: application/json" + newline
                + newline
                + payload + newline;
    }

    /** Collects the parts of one BatchBody. */
    private static class Parts {
        private final StringBuilder content = new StringBuilder();
        /**
         * Incremented once per add, so it always equals the number of POST requests in content.
         */
        private int count = 0;

        void add(String part) {
            content.append(part);
            count++;
        }

        BatchBody toBatchBody() {
            return new BatchBody(content.toString(), count);
        }
    }

    private static boolean belongsToOrder(Activity2 order, int orderId) {
        // A null order accepts every row; otherwise a row's order id must equal order.id.
        return order == null || orderId == order.id;
    }

    private static Integer orderIdOrNull(int orderId) {
        // Negative ids mean no order and are sent as null. For example, -1 gives null and 7 gives
        // 7.
        return orderId >= 0 ? Integer.valueOf(orderId) : null;
    }

    private static Date timeOnDay(Date day, TimeOfDay time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // add rolls over into later fields, so 25:30 on a midnight date yields 01:30 of the next
        // day, in the default time zone.
        calendar.add(Calendar.HOUR_OF_DAY, time.getHour());
        calendar.add(Calendar.MINUTE, time.getMinute());
        return calendar.getTime();
    }
}
