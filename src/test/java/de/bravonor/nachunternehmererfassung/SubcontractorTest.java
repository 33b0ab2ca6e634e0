/*
 * Drives the subcontractor job through its screens on a JobRig. A new entry is filled on
 * NachunternehmerErfassung1 and NachunternehmerErfassung2 and saved. It is then viewed, copied and
 * deleted from the week list, and a sync sends what remains to the rig's server. Each test gets a
 * fresh rig in setUp that tearDown stops, so no entry carries over between tests. The second test
 * checks that the first step will not go on without a company.
 */
package de.bravonor.nachunternehmererfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import state.AppState;
import kankan.wheel.widget.WheelView;

/** Job: subcontractor work (menu 800 → 801 → 802 → 800; view 803, copy to another date, delete). */
@RunWith(RobolectricTestRunner.class)
public class SubcontractorTest {
    /**
     * The company picked by ID 504 must show under this name, both as row text in the week list
     * and as the company text of the overview.
     */
    private static final String COMPANY = "Erdbau Krüger GmbH, Lilienthal";
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Opens menu 800 and presses its new button; JobRig.next returns the activity started from the
     * info screen as the first entry step.
     */
    private NachunternehmerErfassung1 newEntry() {
        NachunternehmerInfo info = rig.menu(800);
        info.findViewById(R.id.MENU_NEW_BUTTON).performClick();
        return JobRig.next(info);
    }

    /**
     * Long-presses the day's row that shows COMPANY and chooses the context-menu entry whose text
     * is the given string resource, so callers pass R.string ids, not labels.
     */
    private static void longPress(ExpandableListView days, int menuEntry) {
        JobRig.row(days, COMPANY).performLongClick();
        JobRig.choose(days.getContext().getString(menuEntry));
    }

    @Test
    public void recordViewCopyAndDelete() {
        NachunternehmerErfassung1 step1 = newEntry();
        // Each pick returns a result intent to the step as the chooser would: ID 504 chooses the
        // company and 1001 the project.
        JobRig.pick(step1, R.id.btn_Firma, new Intent().putExtra("ID", 504));
        JobRig.pick(step1, R.id.btn_Bauvorhaben, new Intent().putExtra("ID", 1001));
        ((EditText) step1.findViewById(R.id.TaetigkeitenTxtEditValue)).setText("Graben ausheben");
        step1.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        NachunternehmerErfassung2 step2 = JobRig.next(step1);
        // The worker row is found by its initial total 0.00; child 1 of it is the worker count and
        // child 2 the hours.
        ViewGroup row = (ViewGroup) JobRig.row(step2.findViewById(R.id.MitarbeiterListView), "0.00");
        EditText workers = (EditText) row.getChildAt(1), hours = (EditText) row.getChildAt(2);
        // Focus is moved onto each field before its text is set, and the editor's done action ends
        // the hours input before the entry is saved.
        workers.requestFocus();
        workers.setText("3");
        hours.requestFocus();
        hours.setText("8");
        hours.onEditorAction(EditorInfo.IME_ACTION_DONE);   // the keyboard's "done"
        step2.findViewById(R.id.MENU_SAVE_BUTTON).performClick();

        NachunternehmerInfo week = JobRig.next(step2);
        ExpandableListView days = week.findViewById(R.id.InfoExpandableListView);
        // Finding this header row confirms the saved entry is listed under its day with a count of
        // one.
        JobRig.row(days, "1 Nachunternehmer");   // the day's header
        longPress(days, R.string.item_view_erfassung);
        NachunternehmerUbersicht view = JobRig.next(week);
        assertEquals(COMPANY, ((TextView) view.findViewById(R.id.Firmatxt)).getText().toString());
        assertEquals("Graben ausheben", ((TextView) view.findViewById(R.id.Taetigkeittxt)).getText().toString());
        JobRig.row(view.findViewById(R.id.MitarbeiterListView), "24.00");   // 3 workers x 8 h

        longPress(days, R.string.item_copy_erfassung);   // to another day of this week
        Dialog dates = ShadowDialog.getLatestDialog();
        WheelView wheel = dates.findViewById(R.id.wheel_Datum);
        // The wheel moves one day from its current item: back by default, but forward on a Monday,
        // where the day before belongs to last week.
        boolean monday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
        wheel.setCurrentItem(wheel.getCurrentItem() + (monday ? 1 : -1));
        dates.findViewById(R.id.Button_OK).performClick();
        // JobRig.idle is called before counting so the rows are counted after the copy has been
        // handled.
        JobRig.idle();
        assertEquals(2, JobRig.rows(days, COMPANY).size());

        // COMPANY now matches two rows; longPress acts on the one JobRig.row returns, and after
        // the positive button one row must be left.
        longPress(days, R.string.item_delete_erfassung);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobRig.idle();
        assertEquals(1, JobRig.rows(days, COMPANY).size());

        AppState.getSettings().setAllowSendFutureData(true);   // on a Monday the copy is tomorrow's
        AppState.getSettings().saveSettings();
        // The sync uploads to rig.server, whose store is read by table name; the single row must
        // carry the activity text and 24 total hours, compared as a double within 0.001.
        rig.sync();
        List<Map<String, Object>> sent = rig.server.store().rows("NachunternehmerErfassung");   // the one left
        assertEquals(1, sent.size());
        assertEquals("Graben ausheben", sent.get(0).get("Taetigkeiten"));
        assertEquals(24.0, ((Number) sent.get(0).get("Gesamtstunden")).doubleValue(), 0.001);
    }

    @Test
    public void missingCompanyIsAskedFor() {
        // Only the project is picked before Next, so the step shows the label_Firma_waehlen toast
        // and starts no second step.
        NachunternehmerErfassung1 step1 = newEntry();
        JobRig.pick(step1, R.id.btn_Bauvorhaben, new Intent().putExtra("ID", 1001));
        step1.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        assertEquals(step1.getString(R.string.label_Firma_waehlen), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(step1).getNextStartedActivity());
    }
}
