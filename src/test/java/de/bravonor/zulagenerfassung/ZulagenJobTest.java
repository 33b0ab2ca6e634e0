package de.bravonor.zulagenerfassung;

import static de.bravonor.baumobil.JobRig.answer;
import static de.bravonor.baumobil.JobRig.click;
import static de.bravonor.baumobil.JobRig.next;
import static de.bravonor.baumobil.JobRig.pick;
import static de.bravonor.baumobil.JobRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import stubs.server.Dates;

/** Menu 200: an allowance for two employees with amount and comment, entered, viewed and deleted. */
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
        // the device group records allowances without hours: menu 200 offers NEW
        rig = new JobRig();
        Map<String, Object> group = rig.server.store().find("Endgeraet_Gruppe", 1);
        group.put("ZulagenErfassungOhneStunden", true);   // changed on the server since the first sync
        group.put("Datum_Aenderung", Dates.ms(Dates.now()));
        rig.sync();
        ZulagenErfassungInfo week = rig.menu(200);
        click(week, R.id.MENU_NEW_BUTTON);
        ZulagenVoreinstellungen preset = next(week);   // 220: today, on a project
        click(preset, R.id.radio_Bauvorhaben);
        pick(preset, R.id.Button_Voreinstellungen_GeraetFahrzeug, new Intent().putExtra("ID", 1001));
        click(preset, R.id.MENU_NEXT_BUTTON);
        Activity employees = next(preset);   // 101: the employees
        pick(employees, R.id.MENU_EDIT_BUTTON, new Intent().putIntegerArrayListExtra("SELECTEDMITARBEITER", new ArrayList<>(List.of(103, 104))));
        click(employees, R.id.MENU_NEXT_BUTTON);
        ErfassungZulagen entry = next(employees);   // 201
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
        String view = text(next(saved).getWindow().getDecorView());   // 225
        String allowance = " \\| km \\| Kilometergeld \\| 105[.,]00 \\| Umleitung über Kreisstraße \\| ";
        assertTrue(view, view.matches(".*Hoffmann, Jan \\| 104" + allowance + "Wagner, Stefan \\| 103" + allowance + ".*"));

        openMenuOfSite(saved).clickOnItem(itemPosition(R.string.item_delete_erfassung));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobRig.idle();
        ExpandableListView days = rig.menu(200).findViewById(R.id.ZulagenInfoExpandableListView);
        assertEquals(0, days.getExpandableListAdapter().getGroupCount());
    }

    /** Taps the project row of the week's first day: the screen's action menu. */
    private static ShadowAlertDialog openMenuOfSite(ZulagenErfassungInfo screen) {
        ExpandableListView days = screen.findViewById(R.id.ZulagenInfoExpandableListView);
        days.expandGroup(0);
        JobRig.idle();
        View site = null;
        for (int i = 0; i < days.getChildCount(); i++)
            if (days.getChildAt(i).findViewById(R.id.LayoutItem) != null) site = days.getChildAt(i).findViewById(R.id.LayoutItem);
        assertTrue(text(site), text(site).startsWith("1001 | Kanalsanierung Hauptstraße"));
        site.performClick();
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
