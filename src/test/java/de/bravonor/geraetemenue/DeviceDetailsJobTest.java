/*
 * Exercises the device screens reached from menu 400, with a fresh JobRig per test. scan() taps
 * grid item 460, builds the device picker from the intent the scan screen started, sends it an NFC
 * tag intent and hands its result back, so that the scan screen's header names device 2001. From
 * the scan screen the tests open details (463), operating hours (467), container (465), locations
 * (464) and features (466); due dates (480) are opened from the menu. Each edit is checked in the
 * server store, and the rename also in AppState's database. One test checks that setting server
 * version 1.10.0 leaves the released device menu items unchanged.
 */
package de.bravonor.geraetemenue;

import static de.bravonor.baumobil.JobRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.model2.CostCenter;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import de.bravonor.geraetemenue.geraetedetails.*;
import de.bravonor.search.Editselected_Geraete;
import state.AppState;

/** A device opened by scan from the device menu (400 → 460): details, reading, container, locations, due dates, features. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsJobTest {
    /**
     * The grid whose items are tapped by their menu numbers.
     */
    private static final int GRID = R.id.geraetebuttons_grid_view;
    /**
     * The feature table name used for lookups in the server store.
     */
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

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View dialog(androidx.fragment.app.FragmentActivity screen, String tag) {
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * True if any row of the set has both values. value.equals also compares types, so an Integer
     * 2001 never equals a Long 2001; this is why callers pass 2001L.
     */
    private boolean stored(String set, String key, Object value, String key2, Object value2) {
        return rig.server.store().rows(set).stream().anyMatch(r -> value.equals(r.get(key)) && value2.equals(r.get(key2)));
    }

    /** Edits the selected feature's additional text and saves it. */
    private static void editFeature(androidx.fragment.app.FragmentActivity screen, String text) {
        // JobRig's click, through the static import.
        click(screen, R.id.MENU_EDIT_BUTTON);
        View editor = dialog(screen, "editmerkmal");
        ((EditText) editor.findViewById(R.id.editMerkmal)).setText(text);
        editor.findViewById(R.id.Button_Save).performClick();
        idle();
    }

    /** "Scan device": the device picker it opens reads the NFC tag of the excavator 2001 (customer scan code 04A3B2C1). */
    private Menu_GeraetScannen scan() {
        Geraete_Menu menu = rig.menu(400);
        tap(menu, GRID, 460);
        Menu_GeraetScannen scan = next(menu);
        Intent started = shadowOf(scan).getNextStartedActivityForResult().intent;
        ActivityController<Editselected_Geraete> picker = Robolectric.buildActivity(Editselected_Geraete.class, started).setup();
        // The tag-discovered intent, carrying the tag id bytes, is delivered as a new intent to
        // the running picker, which answers with the matching device.
        picker.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] {4, -93, -78, -63}));
        idle();
        // The picker's result code and intent go back to the scan screen as the answer to its
        // request.
        shadowOf(scan).receiveResult(started, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        idle();
        // The header shows the device's name followed by its id 2001.
        assertEquals("Mobilbagger Liebherr A 914, 2001", text(scan.getSupportActionBar().getCustomView(), R.id.HeaderGeraet));
        return scan;
    }

    @Test
    public void aServerVersionWithALongerNumberKeepsTheReleasedMenu() {
        java.util.List<Integer> released = AppState.getSettings().getGeraeteMenuItems();   // server 1.9.900.99
        AppState.getSettings().setServerVersion("1.10.0");   // newer, though "1.10" sorts before "1.8" as text
        assertEquals(released, AppState.getSettings().getGeraeteMenuItems());
    }

    @Test
    public void detailsRenamedAndReadingSent() {
        rig.server.store().rows("Zaehlerstaende").removeIf(r -> ((Number) r.get("ID_Kostenstelle")).longValue() == 2001);   // no reading rows
        Menu_GeraetScannen scan = scan();
        tap(scan, GRID, 463);
        GeraeteDetailsHost details = next(scan);
        View page = details.getWindow().getDecorView();
        assertEquals("Liebherr", text(page, R.id.Hersteller));
        // The pattern accepts the reading with or without separators, for example 6412.50,
        // 6.412,50 or 6,412.50.
        assertTrue(text(page, R.id.AktuellerStand), text(page, R.id.AktuellerStand).matches("6[.,]?412[.,]50"));   // the device's counter
        click(details, R.id.MENU_EDIT_BUTTON);
        ((EditText) details.findViewById(R.id.Bezeichnung)).setText("Mobilbagger A 914 Kolonne 2");
        click(details, R.id.MENU_SAVE_BUTTON);
        // The rename reaches both the server's Geraete row and the local device record.
        assertEquals("Mobilbagger A 914 Kolonne 2", rig.server.store().find("Geraete", 2001L).get("Bezeichnung"));
        assertEquals("Mobilbagger A 914 Kolonne 2", AppState.getDatabase().getDevice(2001).name);

        ((ViewPager2) details.findViewById(R.id.pager)).setCurrentItem(1, false);   // driver tab
        idle();
        // The driver page shows the seeded driver's name.
        assertTrue(text(page, R.id.Fahrer).contains("Richter"));

        // Back to the scan screen, whose grid offers operating hours.
        back(scan);
        tap(scan, GRID, 467);   // operating hours
        View dialog = dialog(scan, "editbetriebstunden");
        ((EditText) dialog.findViewById(R.id.betriebsstunden_value)).setText("6431.5");
        dialog.findViewById(R.id.Button_OK).performClick();
        idle();
        // The typed 6431.5 is stored as a new reading for device 2001.
        assertTrue(stored("Zaehlerstaende", "ID_Kostenstelle", 2001L, "Zaehlerstand", 6431.5));
    }

    @Test
    public void containerGetsADevice() {
        Menu_GeraetScannen scan = scan();
        tap(scan, GRID, 465);
        GeraeteContainer container = next(scan);
        // The device is not in the container before it is added.
        assertTrue(rows(container.findViewById(R.id.containerListView), "Minibagger Kubota KX057").isEmpty());
        // The add button's picker is answered with device 2002.
        pick(container, R.id.MENU_ADDGERAET_BUTTON, new Intent().putExtra("ID", 2002));
        click(container, R.id.MENU_SAVE_BUTTON);
        row(container.findViewById(R.id.containerListView), "Minibagger Kubota KX057");   // as the server answered
        // The link pairs container 2001 with device 2002.
        assertTrue(stored("ContainerGeraete", "ID_ContainerKostenstelle", 2001L, "ID_Kostenstelle", 2002L));
    }

    @Test
    public void locationsAndDueFeatureEdited() {
        Menu_GeraetScannen scan = scan();
        tap(scan, GRID, 464);
        GeraeteStandort locations = next(scan);
        Spinner sites = locations.findViewById(R.id.bauvorhaben_spinner);
        for (int i = 0; i < sites.getCount(); i++)   // (Robolectric's one-argument setSelection reports a choice twice)
            if (((CostCenter) sites.getItemAtPosition(i)).getId() == 1001) sites.setSelection(i, false);
        idle();
        // With site 1001 selected, the excavator's row shows the site's location text.
        View line = row(locations.findViewById(R.id.StandOrteTabelayout), "Mobilbagger Liebherr A 914");
        assertEquals("Kanalsanierung Hauptstraße, Bremen", text(line, R.id.geraet_list_Standort));

        Geraete_Menu menu = rig.menu(400);
        tap(menu, GRID, 480);
        GeraeteTermine2 due = next(menu);
        line = row(due.findViewById(R.id.MerkmaleTabelayout), "Mobilbagger Liebherr A 914");
        assertEquals("UVV-Prüfung", text(line, R.id.geraet_list_Merkmale));
        line.performLongClick();   // selects the row
        // The due date row selected by the long click has its additional text edited.
        editFeature(due, "Prüfbericht 117");
        // Feature row 1 on the server now holds the new text.
        assertEquals("Prüfbericht 117", rig.server.store().find(FEATURES, 1L).get("Zusatzeingabe"));
    }

    @Test
    public void featureWithoutAnEndDateEditedAndDeleted() {
        Menu_GeraetScannen scan = scan();
        tap(scan, GRID, 466);
        GeraeteMerkmale features = next(scan);
        ExpandableListView list = features.findViewById(R.id.merkmaleListView);
        row(list, "UVV-Prüfung");
        View line = row(list, "Schnellwechsler");
        // A click on the row's position selects it for the edit button.
        list.performItemClick(line, list.getPositionForView(line), 0);   // selects it
        editFeature(features, "Lehnhoff MS10");
        assertEquals("Lehnhoff MS10", rig.server.store().find(FEATURES, 3L).get("Zusatzeingabe"));
        assertNull(rig.server.store().find(FEATURES, 3L).get("Gueltig_Bis"));   // it has none

        line = row(list, "Schnellwechsler");
        list.performItemClick(line, list.getPositionForView(line), 0);
        // Delete asks first; yes() confirms it.
        click(features, R.id.MENU_DELETE_BUTTON);
        yes();
        // The feature row is gone from the server and its line from the list.
        assertNull(rig.server.store().find(FEATURES, 3L));
        assertTrue(rows(list, "Schnellwechsler").isEmpty());
    }
}
