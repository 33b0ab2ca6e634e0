package app.model;

import java.util.Comparator;
import java.util.List;

import app.model2.DeviceTimesheet;
import app.model2.TimeEntry;

/**
 * Orders the time entries of devices like the devices of the recording, and the entries of one device by start time.
 */
public class EntryComparator implements Comparator<TimeEntry> {

    private final List<DeviceTimesheet> devices;

    /**
     * @param devices the recording's devices, in the order to keep
     */
    public EntryComparator(List<DeviceTimesheet> devices) {
        this.devices = devices;
    }

    @Override
    public int compare(TimeEntry a, TimeEntry b) {
        // Devices missing from the list get Integer.MAX_VALUE and sort after all listed devices.
        int result = Integer.compare(indexOfDevice(a.deviceId), indexOfDevice(b.deviceId));
        if (result != 0) {
            return result;
        }
        // An entry without a start time compares equal to any entry of the same device, so its
        // place depends on the input order.
        if (a.startTime != null && b.startTime != null) {
            return Integer.compare(a.startTime.getTotalMinutes(), b.startTime.getTotalMinutes());
        }
        return 0;
    }

    /**
     * Linear search on every comparison.
     */
    private int indexOfDevice(int deviceId) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).deviceId == deviceId) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }
}
