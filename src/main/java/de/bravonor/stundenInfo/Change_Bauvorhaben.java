/*
 * Picks the new site first and rewrites the recording only after the picker returns. onCreate
 * reads the two ids and starts the picker once. onActivityResult hands the picked id to
 * changeSite, then always finishes. changeSite builds a fresh HourRecording from recordId and
 * replaces every reference to siteId, whether stored as an object compared by getId() or as a
 * plain int. It then saves, and the return value of saveWithLock alone decides between RESULT_OK
 * and RESULT_CANCELED.
 */
package de.bravonor.stundenInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.model2.Activity2;
import app.model2.Assignment;
import app.model2.Building;
import app.model2.DeviceTimesheet;
import app.model2.EmployeeEntry;
import app.model2.HourRecording;
import app.model2.LocationEntry;
import app.model2.PlanningEntry;
import app.model2.PlanningRemark;
import app.model2.TimeEntry;
import app.model2.WorkSession;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;
import state.AppState;

/**
 * Moves what a recorded day booked on one construction site to another site (StundenInfo "change site"). Extras:
 * "ID" the time recording, "ID_BAU" the site to replace. The new site is chosen in the site picker; then the
 * employees' blocks, their allowances and services, the devices', drivers' and orders' entries and the additional
 * info of the old site are moved to the new one and the recording is saved. Result RESULT_OK when it was saved.
 */
public class Change_Bauvorhaben extends FragmentActivity {

    private static final String logTag = Change_Bauvorhaben.class.getSimpleName() + ",";
    private static final int PICK_SITE = 1;

    /**
     * Both ids stay 0 when the extras are missing; changeSite then refuses with recordId <= 0, and
     * siteId 0 matches only references whose id is 0.
     */
    private int recordId = 0;
    private int siteId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            recordId = extras.getInt("ID", 0);
            siteId = extras.getInt("ID_BAU", 0);
        }
        // The picker is started only on first creation, so a recreated activity does not open a
        // second picker; the pending result still arrives in onActivityResult.
        if (savedInstanceState == null) {
            AppUtils.showToast(getApplicationContext(), R.string.label_change_bauvorhaben);
            startActivityForResult(new Intent(this, BauvorhabenSearch.class), PICK_SITE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes return without finishing, so the activity stays open.
        if (requestCode != PICK_SITE) {
            return;
        }
        boolean saved = false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            int newSiteId = data.getExtras().getInt("ID", 0);
            // A missing id (0) or the same site skips the change without a toast. For example,
            // siteId 12 and a picked 12 leaves saved false, and the caller gets RESULT_CANCELED.
            if (newSiteId > 0 && newSiteId != siteId) {
                saved = changeSite(newSiteId);
                AppUtils.showToast(getApplicationContext(), saved ? R.string.DataSaveSucces : R.string.NoDataSaved);
            }
        }
        // The caller gets its own intent back, so it still has "ID" and "ID_BAU".
        setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, getIntent());
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
    }

    private boolean changeSite(int newSiteId) {
        try {
            Building site = AppState.getDatabase().getBuilding(newSiteId);
            if (site == null || recordId <= 0) {
                return false;
            }
            // A separate recording object is built from the id; AppState.recording is not changed
            // here.
            HourRecording recording = new HourRecording(recordId);
            for (EmployeeEntry employee : recording.getEntries()) {
                for (PlanningEntry block : employee.workItems) {
                    // Blocks without a category, or with another site, are left as they are.
                    if (block.category != null && block.category.getId() == siteId) {
                        block.category = site;
                    }
                }
                // Called once for every employee, whether or not any of the employee's blocks
                // matched.
                recording.updateContainerIds(employee.employeeId, siteId, newSiteId);
            }
            // Every item returned for siteId is rewritten with no further check, unlike the loops
            // below, which compare first.
            for (LocationEntry service : recording.getAssignmentsByCode(siteId)) {
                service.kind = newSiteId;
            }
            for (WorkSession session : recording.getCostCenters()) {
                if (session.groupId == siteId) {
                    session.groupId = newSiteId;
                }
            }
            for (DeviceTimesheet device : recording.getDevices()) {
                for (TimeEntry entry : device.entries) {
                    if (entry.worker != null && entry.worker.getId() == siteId) {
                        entry.worker = site;
                    }
                }
            }
            for (Assignment driver : recording.getVehicles()) {
                if (driver.costCenter != null && driver.costCenter.getId() == siteId) {
                    driver.costCenter = site;
                }
            }
            for (Activity2 order : recording.getOrders()) {
                if (order.costCenterId == siteId) {
                    order.costCenterId = newSiteId;
                }
            }
            for (PlanningRemark info : recording.getVehicleAssignments()) {
                if (info.activityId == siteId) {
                    info.activityId = newSiteId;
                }
            }
            // The selection is replaced only when it points at the old site.
            if (recording.getSelectionX() != null && recording.getSelectionX().getId() == siteId) {
                recording.setSelection(site);
            }
            return recording.saveWithLock();
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + "changeSite:" + e.getMessage());
            return false;
        }
    }
}
