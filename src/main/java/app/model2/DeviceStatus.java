package app.model2;

import java.util.Date;

/** Where a device was last booked (GetGeraetStandorte): construction site, date and recording employee. */
public class DeviceStatus {
    /**
     * All three fields describe the same, most recent booking.
     */
    public int lastProjectId;
    public Date lastDate;
    public int lastRecorderId;
}
