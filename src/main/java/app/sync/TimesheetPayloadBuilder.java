package app.sync;


import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import app.model.TimeOfDay;
import app.model2.Activity2;
import app.model2.Assignment;
import app.model2.DeviceTimesheet;
import app.model2.EmployeeEntry;
import app.model2.HourRecording;
import app.model2.PlanningEntry;
import app.model2.PlanningRemark;
import app.model2.TimeEntry;

/**
 * Builds the child collections of one time recording (Stundenerfassung) for the single POST with nested
 * children (servers from 1.7.405 on): the employees' blocks, the devices' blocks, the drivers, the extra
 * info and weather per site, and the orders (Auftraege). When an order is given, only its rows are sent.
 */
class TimesheetPayloadBuilder {

    private final String baseUrl;
    private final HourRecording recording;
    private final Activity2 order;
    private final Date day;
    private final Integer employeeId;
    private final UUID uuid;

    TimesheetPayloadBuilder(String baseUrl, HourRecording recording, Activity2 order) {
        this.baseUrl = baseUrl;
        this.recording = recording;
        this.order = order;
        // Day, employee count and uuid are read once here. Later changes to the recording are not
        // picked up by this builder.
        this.day = recording.getRecordDateMidnight();
        this.employeeId = recording.getEmployeeCountValue();
        this.uuid = recording.getRecordUuid();
    }

    /** tbl_Stundenerfassung_Mitarbeiter: one row per work block of each employee. */
    JSONArray buildMachineHours() throws JSONException {
        JSONArray array = new JSONArray();
        for (EmployeeEntry employee : recording.getEntries()) {
            for (PlanningEntry block : employee.workItems) {
                // With an order, only that order's blocks are included. Blocks missing a start or
                // an end are skipped.
                if (!belongsToOrder(block.flags) || block.startFrame == null || block.endFrame == null) continue;
                array.put(JsonPayloadBuilder.buildStundenerfassungMitarbeiterObject(block, baseUrl, timeOnDay(block.startFrame),
                        timeOnDay(block.endFrame), block.computeWorkHours(), block.totalPause, day, employeeId, day,
                        orderIdOrNull(block.flags), uuid));
            }
        }
        return array;
    }

    /** tbl_Stundenerfassung_Geraet: one row per block of each device. */
    JSONArray buildEmployeeHours() throws JSONException {
        JSONArray array = new JSONArray();
        for (DeviceTimesheet device : recording.getDevices()) {
            if (device.entries == null) continue;
            for (TimeEntry block : device.entries) {
                if (!belongsToOrder(block.sourceId) || block.startTime == null || block.endTime == null) continue;
                // A missing break counts as 0.0 hours of standstill.
                double standstill = block.breakTime != null ? block.breakTime.getDecimalHours() : 0.0;
                array.put(JsonPayloadBuilder.buildGeraetObject(block, baseUrl, timeOnDay(block.startTime), timeOnDay(block.endTime),
                        block.hours, standstill, day, employeeId, day, orderIdOrNull(block.sourceId), uuid, null));
            }
        }
        return array;
    }

    /** tbl_Stundenerfassung_Fahrer: the drivers of the vehicles. */
    JSONArray buildDriverHours() throws JSONException {
        JSONArray array = new JSONArray();
        for (Assignment driver : recording.getVehicles()) {
            // Drivers without a cost center are skipped.
            if (!belongsToOrder(driver.kind) || driver.costCenter == null) continue;
            array.put(JsonPayloadBuilder.buildFahrerObject(driver, baseUrl, day, employeeId, orderIdOrNull(driver.kind), uuid));
        }
        return array;
    }

    /** tbl_Stundenerfassung_Info: the extra text per site. */
    JSONArray buildExtraInfo() throws JSONException {
        JSONArray array = new JSONArray();
        for (PlanningRemark remark : recording.getVehicleAssignments()) {
            // A null or empty text adds no row.
            if (!belongsToOrder(remark.flags) || remark.text == null || remark.text.length() == 0) continue;
            array.put(JsonPayloadBuilder.buildStundenerfassungInfoObject(remark, baseUrl, day, employeeId, orderIdOrNull(remark.flags), uuid));
        }
        return array;
    }

    /** tbl_Stundenerfassung_Wetter: the weather per site, where one was chosen. */
    JSONArray buildWeatherInfo() throws JSONException {
        JSONArray array = new JSONArray();
        for (PlanningRemark remark : recording.getVehicleAssignments()) {
            // A negative position means no weather was chosen, so no row is added.
            if (!belongsToOrder(remark.flags) || remark.position < 0) continue;
            array.put(JsonPayloadBuilder.buildStundenerfassungWetterObject(remark, baseUrl, day, employeeId, orderIdOrNull(remark.flags), uuid));
        }
        return array;
    }

    /** tbl_Stundenerfassung_Auftraege: the given order, or all orders of the day. */
    JSONArray buildTimesheetHeader() throws JSONException {
        JSONArray array = new JSONArray();
        // With an order, only that one order is sent. Otherwise every order of the day is sent.
        if (order != null) {
            array.put(JsonPayloadBuilder.buildAuftragObject(order, recording, baseUrl));
        } else {
            for (Activity2 activity : recording.getOrders()) {
                array.put(JsonPayloadBuilder.buildAuftragObject(activity, recording, baseUrl));
            }
        }
        return array;
    }

    private boolean belongsToOrder(int orderId) {
        // A null order matches every row.
        return order == null || orderId == order.id;
    }

    private static Integer orderIdOrNull(int orderId) {
        // Negative ids mean no order and are passed on as null.
        return orderId >= 0 ? Integer.valueOf(orderId) : null;
    }

    /** The time of day on the recorded day; hours past 24 run into the next day. */
    private Date timeOnDay(TimeOfDay time) {
        // For example, 07:45 gives the day plus 7 h 45 min, and 25:15 gives 01:15 on the next day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.add(Calendar.HOUR_OF_DAY, time.getHour());
        calendar.add(Calendar.MINUTE, time.getMinute());
        return calendar.getTime();
    }
}
