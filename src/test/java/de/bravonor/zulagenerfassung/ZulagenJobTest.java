package de.bravonor.zulagenerfassung;

import static de.bravonor.baumobil.JobRig.answer;
import static de.bravonor.baumobil.JobRig.click;
import static de.bravonor.baumobil.JobRig.next;
import static de.bravonor.baumobil.JobRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.model2.TimesheetRecord;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import state.AppState;

/** Menu 200: an allowance for two employees with amount and comment, entered from the day list, viewed and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")   // room for the week's list below the day strip
public class ZulagenJobTest {
    private JobRig rig;

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void allowanceForTwoEmployeesIsRecordedViewedAndDeleted() throws Exception {
        // the device group records allowances with hours (the seed's): today's hours of two employees come first
        rig = new JobRig();
        JobRig.recordDay(JobRig.day(0), "LE", AppState.getDatabase().getBuilding(1001), 103, 104);
        ZulagenErfassungInfo week = rig.menu(200);
        site(week).performClick();   // no allowances there yet: the entry opens
        ErfassungZulagen entry = next(week);   // 201
        click(entry, R.id.MENU_PLUS_BUTTON);
        Zulagenauswahl choice = next(entry);   // 202: the first allowance offered (Kilometergeld), 105 km, a comment
        click(choice, R.id.btn_plus_1);
        click(choice, R.id.btn_plus_3);
        ((EditText) choice.findViewById(R.id.KommentarTxtEditValue)).setText("Umleitung über Kreisstraße");
        click(choice, R.id.MENU_ALLMITARBEITER_BUTTON);   // for all employees of the entry
        Dialog distribute = ShadowDialog.getLatestDialog();
        distribute.findViewById(R.id.checkAllBox).performClick();
        distribute.findViewById(R.id.Button_OK).performClick();
        answer(entry, shadowOf(choice).getResultIntent());
        assertTrue(text(entry.getListView()), text(entry.getListView()).matches("km \\| Kilometergeld \\| 105[.,]00 \\| Umleitung über Kreisstraße"));
        click(entry, R.id.MENU_NEXT_BUTTON);   // saves
        assertTrue(entry.isFinishing());

        ZulagenErfassungInfo saved = rig.menu(200);
        openMenuOfSite(saved).clickOnItem(itemPosition(R.string.item_view_zulagen));
        assertEquals("2 Mitarbeiter, 2 Einträge", text(days(saved).getChildAt(0).findViewById(R.id.Text2Header)));   // the day's header
        String view = text(next(saved).getWindow().getDecorView());   // 225
        String allowance = " \\| km \\| Kilometergeld \\| 105[.,]00 \\| Umleitung über Kreisstraße \\| ";
        assertTrue(view, view.matches(".*Hoffmann, Jan \\| 104" + allowance + "Wagner, Stefan \\| 103" + allowance + ".*"));

        openMenuOfSite(saved).clickOnItem(itemPosition(R.string.item_delete_erfassung));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobRig.idle();
        assertEquals(0, AppState.getDatabase().countZulagen(((TimesheetRecord) days(saved).getExpandableListAdapter().getGroup(0)).getId()));
    }

    /** Opened while no recording is loaded (as after a restart): the entry loads the day and offers its two employees. */
    @Test
    public void entryLoadsTheDayWhenNoRecordingIsLoaded() throws Exception {
        rig = new JobRig();
        JobRig.recordDay(JobRig.day(0), "LE", AppState.getDatabase().getBuilding(1001), 103, 104);
        ZulagenErfassungInfo week = rig.menu(200);
        site(week).performClick();
        AppState.recording = null;
        ErfassungZulagen entry = next(week);
        assertEquals(2, ((Spinner) entry.findViewById(R.id.mitarbeiter_select_spinner)).getCount());
    }

    private static ExpandableListView days(ZulagenErfassungInfo screen) {
        return screen.findViewById(R.id.ZulagenInfoExpandableListView);
    }

    /** The project row of the week's first day, opened. */
    private static View site(ZulagenErfassungInfo screen) {
        ExpandableListView days = days(screen);
        days.expandGroup(0);
        JobRig.idle();
        View site = null;
        for (int i = 0; i < days.getChildCount(); i++)
            if (days.getChildAt(i).findViewById(R.id.LayoutItem) != null) site = days.getChildAt(i).findViewById(R.id.LayoutItem);
        assertTrue(text(site), text(site).startsWith("1001 | Kanalsanierung Hauptstraße"));
        return site;
    }

    /** Taps the project row of the week's first day: the screen's action menu. */
    private static ShadowAlertDialog openMenuOfSite(ZulagenErfassungInfo screen) {
        site(screen).performClick();
        JobRig.idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private int itemPosition(int label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String wanted = menu.getContext().getString(label);
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (menu.getListView().getAdapter().getItem(i).toString().contains(wanted)) return i;
        throw new AssertionError(wanted + " not offered");
    }
}
