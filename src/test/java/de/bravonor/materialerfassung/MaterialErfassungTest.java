package de.bravonor.materialerfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.bravonor.baumobil.JobSetup;
import de.bravonor.baumobil.R;

/** J10: a delivery note from one cost centre to another, recorded from menu 650 and viewed (655). */
@RunWith(RobolectricTestRunner.class)
public class MaterialErfassungTest {
    private JobSetup job;

    @Before
    public void setUp() throws Exception {
        job = new JobSetup();
        job.sync();
    }

    @After
    public void tearDown() {
        job.stop();
    }

    @Test
    public void deliveryNoteIsSavedAndShown() {
        MaterialErfassungInfo info = job.open(650, 0);
        MaterialErfassung entry = JobSetup.start(JobSetup.click(info, R.id.MENU_NEW_BUTTON));
        JobSetup.pick(entry, R.id.btn_AbgangBauvorhaben, 1001);
        JobSetup.pick(entry, R.id.btn_ZugangBauvorhaben, 1002);
        JobSetup.pick(entry, R.id.btn_ArtikelHinzufuegen, 1);
        JobSetup.pick(entry, R.id.btn_ArtikelHinzufuegen, 4);
        ((EditText) entry.findViewById(R.id.LieferscheinNrEdit)).setText("LS-4711");
        ListView rows = entry.findViewById(R.id.ArttikelListView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            quantity(rows.getChildAt(i)).setText(String.valueOf(i + 2));
        }
        entry.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        JobSetup.idle();
        assertTrue(entry.isFinishing());

        info = job.open(650, 0);
        ExpandableListView list = info.findViewById(R.id.InfoExpandableListView);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View item = find(list, R.id.LayoutItem);
        assertNotNull(item);
        item.performClick();
        JobSetup.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = menu.getListView();
        choices.performItemClick(null, 0, 0); // view
        JobSetup.idle();
        Intent view = shadowOf(info).getNextStartedActivity();
        MaterialerfassungUbersicht shown = JobSetup.start(view);
        assertEquals("LS-4711", ((TextView) shown.findViewById(R.id.LieferscheinNrtxt)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.KstAbgangtxt)).getText().toString().contains("Kanalsanierung"));
        assertTrue(((TextView) shown.findViewById(R.id.KstZugangtxt)).getText().toString().contains("Kita"));
        assertEquals(2, ((ListView) shown.findViewById(R.id.ArttikelListView)).getAdapter().getCount());
    }

    private static EditText quantity(View row) {
        return (EditText) find((ViewGroup) row, EditText.class);
    }

    private static View find(ViewGroup g, Object what) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (what instanceof Integer ? v.getId() == (Integer) what && v.hasOnClickListeners() : ((Class<?>) what).isInstance(v)) {
                return v;
            }
            if (v instanceof ViewGroup && find((ViewGroup) v, what) != null) {
                return find((ViewGroup) v, what);
            }
        }
        return null;
    }
}
