/*
 * Opens the bill-of-quantities browser from menu 510 and picks project 1001. It then checks the
 * project header, the position tree built from the stubbed server's data, and the info dialog that
 * a long click on a position shows.
 */
package de.bravonor.leistungserfassung;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;

/** Job: browse a project's bill of quantities (menu 510 → project picker → 566, downloaded from the server). */
@RunWith(RobolectricTestRunner.class)
public class LvBrowseTest {
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /** The positions are downloaded (DataSyncManager.startLeistungsverzeichnisSync) and shown as a tree; a position's info. */
    @Test
    public void downloadAndBrowse() {
        LeistungsVerzeichnisInfo info = rig.menu(510);
        // The project picker's result names project 1001 by its ID extra.
        JobRig.pick(info, R.id.MENU_SEARCH_BUTTON, new Intent().putExtra("ID", 1001));
        LeistungsVerzeichnis lv = JobRig.next(info);
        assertEquals("Kanalsanierung Hauptstraße / Neustadt / 24-1001", ((TextView) lv.findViewById(R.id.label_Bauvorhaben)).getText().toString());
        ExpandableListView tree = lv.findViewById(R.id.LeistungExpandableListView);
        // Group rows are found by their text; the position row below them must be reachable in the
        // same tree.
        JobRig.row(tree, "Erdarbeiten");
        JobRig.row(tree, "Kanalbau");
        // A long click opens the position's dialog; idling lets it show before ShadowDialog reads
        // the latest one.
        JobRig.row(tree, "Rohrgraben ausheben").performLongClick();
        JobRig.idle();
        Dialog position = ShadowDialog.getLatestDialog();
        assertEquals("Rohrgraben bis 2,50 m Tiefe ausheben, Boden seitlich lagern",
                ((TextView) position.findViewById(R.id.infotxt)).getText().toString());
    }
}
