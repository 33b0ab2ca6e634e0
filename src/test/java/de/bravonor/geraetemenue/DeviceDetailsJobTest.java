package de.bravonor.geraetemenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import app.model.MenuItem3;
import app.model2.CostCenter;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import de.bravonor.geraetemenue.geraetedetails.GeraeteContainer;
import de.bravonor.geraetemenue.geraetedetails.GeraeteDetailsHost;
import de.bravonor.geraetemenue.geraetedetails.GeraeteMerkmale;
import de.bravonor.geraetemenue.geraetedetails.Menu_GeraetScannen;
import de.bravonor.search.Editselected_Geraete;
import state.AppState;

/** J14: a device opened by scan from the device menu (400 → 460); its details, container, locations, due dates and features. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsJobTest {
    /** The NFC tag of the excavator 2001 (its customer scan code 04A3B2C1). */
    private static final Intent TAG = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA3, (byte) 0xB2, (byte) 0xC1});
    private static final String FEATURES = "tbl_FahrzeugGeraet_Qualifikation";
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /** Taps the button of a menu grid that opens the given screen id (a disabled button takes no tap). */
    private static void tap(Activity screen, int screenId) {
        GridView grid = screen.findViewById(R.id.geraetebuttons_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View button = grid.getAdapter().getView(i, null, grid).findViewById(R.id.main_button);
            if (((MenuItem3) button.getTag()).getItemId() == screenId) {
                assertTrue("button " + screenId + " takes taps", button.isEnabled());
                button.performClick();
                JobRig.idle();
                return;
            }
        }
        throw new AssertionError("no menu button " + screenId);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Device menu → "scan device": the device picker it opens reads the tag. */
    private Menu_GeraetScannen scan() {
        Geraete_Menu menu = rig.menu(400);
        tap(menu, 460);
        Menu_GeraetScannen scan = JobRig.next(menu);
        ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
        ActivityController<Editselected_Geraete> picker = Robolectric.buildActivity(Editselected_Geraete.class, started.intent).setup();
        picker.newIntent(TAG);
        JobRig.idle();
        shadowOf(scan).receiveResult(started.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        JobRig.idle();
        assertEquals("Mobilbagger Liebherr A 914, 2001", text(scan.getSupportActionBar().getCustomView(), R.id.HeaderGeraet));
        return scan;
    }

    @Test
    public void detailsShownAndRenamed() {
        Menu_GeraetScannen scan = scan();
        tap(scan, 463);
        GeraeteDetailsHost details = JobRig.next(scan);
        assertEquals("Liebherr", text(details.getWindow().getDecorView(), R.id.Hersteller));
        details.findViewById(R.id.MENU_EDIT_BUTTON).performClick();
        ((EditText) details.findViewById(R.id.Bezeichnung)).setText("Mobilbagger A 914 Kolonne 2");
        details.findViewById(R.id.MENU_SAVE_BUTTON).performClick();
        JobRig.idle();
        assertEquals("Mobilbagger A 914 Kolonne 2", rig.server.store().find("Geraete", 2001L).get("Bezeichnung"));
        assertEquals("Mobilbagger A 914 Kolonne 2", AppState.getDatabase().getDevice(2001).name);

        ViewPager2 pager = details.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        JobRig.idle();
        assertTrue(text(details.getWindow().getDecorView(), R.id.Fahrer).contains("Richter"));
    }

    @Test
    public void containerGetsADevice() {
        Menu_GeraetScannen scan = scan();
        tap(scan, 465);
        GeraeteContainer container = JobRig.next(scan);
        ListView list = container.findViewById(R.id.containerListView);
        assertEquals(0, list.getAdapter().getCount());
        JobRig.pick(container, R.id.MENU_ADDGERAET_BUTTON, new Intent().putExtra("ID", 2002));
        container.findViewById(R.id.MENU_SAVE_BUTTON).performClick();
        JobRig.idle();
        assertEquals(1, JobRig.rows(list, "Minibagger Kubota KX057").size());
        boolean sent = false;
        for (Map<String, Object> row : rig.server.store().rows("ContainerGeraete"))
            sent |= row.get("ID_ContainerKostenstelle").equals(2001L) && row.get("ID_Kostenstelle").equals(2002L);
        assertTrue(sent);
    }

    @Test
    public void locationsAndDueDates() {
        Menu_GeraetScannen scan = scan();
        tap(scan, 464);
        GeraeteStandort locations = JobRig.next(scan);
        Spinner sites = locations.findViewById(R.id.bauvorhaben_spinner);
        for (int i = 0; i < sites.getCount(); i++)
            if (((CostCenter) sites.getItemAtPosition(i)).getId() == 1001) sites.setSelection(i, false);
        JobRig.idle();
        View row = JobRig.row(locations.findViewById(R.id.StandOrteTabelayout), "Mobilbagger Liebherr A 914");
        assertEquals("Kanalsanierung Hauptstraße, Bremen", text(row, R.id.geraet_list_Standort));

        Geraete_Menu menu = rig.menu(400);
        tap(menu, 480);
        GeraeteTermine2 due = JobRig.next(menu);
        row = JobRig.row(due.findViewById(R.id.MerkmaleTabelayout), "Mobilbagger Liebherr A 914");
        assertEquals("UVV-Prüfung", text(row, R.id.geraet_list_Merkmale));
    }

    private static void select(GeraeteMerkmale screen, String feature) {
        ExpandableListView list = screen.findViewById(R.id.merkmaleListView);
        View row = JobRig.row(list, feature);
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    @Test
    public void featureEditedAndDeleted() {
        Menu_GeraetScannen scan = scan();
        tap(scan, 466);
        GeraeteMerkmale features = JobRig.next(scan);
        select(features, "UVV-Prüfung");
        features.findViewById(R.id.MENU_EDIT_BUTTON).performClick();
        JobRig.idle();
        View editor = ((DialogFragment) features.getSupportFragmentManager().findFragmentByTag("editmerkmal")).getView();
        ((EditText) editor.findViewById(R.id.editMerkmal)).setText("Prüfbericht 117");
        editor.findViewById(R.id.Button_Save).performClick();
        JobRig.idle();
        assertEquals("Prüfbericht 117", rig.server.store().find(FEATURES, 1L).get("Zusatzeingabe"));

        select(features, "Schnellwechsler");
        features.findViewById(R.id.MENU_DELETE_BUTTON).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobRig.idle();
        assertNull(rig.server.store().find(FEATURES, 3L));
        assertTrue(JobRig.rows(features.findViewById(R.id.merkmaleListView), "Schnellwechsler").isEmpty());
    }
}
