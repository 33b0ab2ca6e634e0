/*
 * Records a delivery note in menu 650 from cost centre 1001 to 1002 with articles 1 and 4. The
 * test then checks the overview, copies the note to another day of the shown week through its date
 * picker, and deletes today's note. Context-menu actions go through menuOn, which finds note rows
 * by the delivery note number, and notesOn counts notes in the database over a 24-hour window.
 */
package de.bravonor.materialerfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.adapter.MaterialPositionAdapter;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import state.AppState;

/** A delivery note from one cost centre to another, recorded from menu 650 (651), viewed (655), copied to another day and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MaterialErfassungTest {
    private JobRig job;

    @Before
    public void setUp() throws Exception {
        job = new JobRig();
    }

    @After
    public void tearDown() {
        job.stop();
    }

    @Test
    public void deliveryNoteIsSavedShownCopiedAndDeleted() {
        MaterialErfassungInfo info = job.menu(650);
        info.findViewById(R.id.MENU_NEW_BUTTON).performClick();
        MaterialErfassung entry = JobRig.next(info);
        // Each pick hands back a picker result with an ID extra; these two buttons set the leaving
        // and the receiving cost centre.
        JobRig.pick(entry, R.id.btn_AbgangBauvorhaben, id(1001));
        JobRig.pick(entry, R.id.btn_ZugangBauvorhaben, id(1002));
        JobRig.pick(entry, R.id.btn_ArtikelHinzufuegen, id(1));
        JobRig.pick(entry, R.id.btn_ArtikelHinzufuegen, id(4));
        ((EditText) entry.findViewById(R.id.LieferscheinNrEdit)).setText("LS-4711");
        ListView rows = entry.findViewById(R.id.ArttikelListView);
        // Layout creates one child per article so each row's ViewHolder can be reached.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            ((MaterialPositionAdapter.ViewHolder) rows.getChildAt(i).getTag()).quantityEdit.setText(String.valueOf(i + 2));
        }
        save(entry);

        info = menuOn("Erfassung anzeigen", 0);
        MaterialerfassungUbersicht shown = JobRig.next(info);
        assertEquals("LS-4711", ((TextView) shown.findViewById(R.id.LieferscheinNrtxt)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.KstAbgangtxt)).getText().toString().contains("Kanalsanierung"));
        assertTrue(((TextView) shown.findViewById(R.id.KstZugangtxt)).getText().toString().contains("Kita"));
        assertEquals(2, ((ListView) shown.findViewById(R.id.ArttikelListView)).getAdapter().getCount());

        // On a Monday yesterday lies in the previous week, so tomorrow is used instead to stay in
        // the week that 650 shows.
        boolean monday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
        Date copyDay = monday ? JobRig.day(1) : JobRig.day(-1);   // another day of the shown week (weeks begin on Monday)
        MaterialErfassung copy = JobRig.next(menuOn("Erfassung kopieren", 0));
        copy.findViewById(R.id.Button_Datum).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(copyDay);
        // Calendar.MONTH is zero-based, which DatePickerDialog.updateDate also expects.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobRig.idle();
        save(copy);
        // Exactly one note sits on the copy day, so the copy was stored under the picked date.
        assertEquals(1, notesOn(copyDay));

        // The index selects today's note: it comes first when the copy lies tomorrow and second
        // when the copy is yesterday, as the counts below confirm.
        menuOn("Erfassung löschen", copyDay.after(JobRig.day(0)) ? 0 : 1);   // the first note
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobRig.idle();
        assertEquals(0, notesOn(JobRig.day(0)));
        assertEquals(1, notesOn(copyDay));
        List<View> left = JobRig.rows(job.<MaterialErfassungInfo>menu(650).findViewById(R.id.InfoExpandableListView), "LS-4711");
        assertEquals(1, left.size());
        assertEquals("2", ((TextView) ((View) left.get(0).getParent()).findViewById(R.id.kostenstelle_list_Anzahl)).getText().toString());   // positions copied
    }

    private static Intent id(int id) {
        return new Intent().putExtra("ID", id);
    }

    private static void save(MaterialErfassung entry) {
        entry.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        JobRig.idle();
        assertTrue(entry.isFinishing());
    }

    /** Opens 650, and on the note's row the entry of its context menu. */
    private MaterialErfassungInfo menuOn(String entry, int note) {
        MaterialErfassungInfo info = job.menu(650);
        List<View> notes = JobRig.rows(info.findViewById(R.id.InfoExpandableListView), "LS-4711");
        // The note index follows the rows' order in the list; clicking a row opens its context
        // menu, whose entry is then chosen by its text.
        notes.get(note).performClick();
        JobRig.idle();
        JobRig.choose(entry);
        return info;
    }

    private static int notesOn(Date day) {
        // 86,400,000 ms is one day, so the window runs from the given instant to 24 hours later.
        return AppState.getDatabase().queryDeliveryNoteDays(day, new Date(day.getTime() + 86_400_000L)).getCount();
    }
}
