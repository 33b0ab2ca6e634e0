package de.bravonor.werkstattauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import state.AppState;

/** Job: a workshop order (menu 850 → 851 → back to 850; view 854) for a day with workshop hours on a device. */
@RunWith(RobolectricTestRunner.class)
public class WorkshopOrderTest {
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
        JobRig.recordDay(JobRig.day(0), "WE", AppState.getDatabase().getDevice(2001), 102);   // 9 h workshop on the excavator
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    private static void type(Activity screen, int field, String text) {
        EditText edit = screen.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
    }

    /** The week list's row of today. */
    private static View today(WerkstattAuftragErfassungInfo info) {
        ExpandableListView days = info.findViewById(R.id.LeistungInfoExpandableListView);
        return (View) JobRig.row(days, new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault()).format(JobRig.day(0))).getParent();
    }

    /** From the week list: the day's "new order" button; returns the order screen (one workshop cost centre: no choice). */
    private WerkstattAuftragErfassung newOrder(WerkstattAuftragErfassungInfo info) {
        today(info).findViewById(R.id.newAuftragImage).performClick();
        JobRig.idle();
        return JobRig.next(info);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void recordAndView() {
        WerkstattAuftragErfassungInfo info = rig.menu(850);
        WerkstattAuftragErfassung order = newOrder(info);
        assertEquals("Mobilbagger Liebherr A 914", text(order, R.id.KostenstellenHeader));
        assertEquals("9.00", text(order, R.id.MitarbeiterStundenEditValue));   // the day's hours on the device
        type(order, R.id.MitarbeiterStundenEditValue, "6");
        type(order, R.id.ZaehlerEditValue, "6420");
        type(order, R.id.AuftragsNrtxt, "WA-4711");
        JobRig.pick(order, R.id.btn_Notizen, new Intent().putExtra("TXT", "Hydraulikschlauch getauscht"));
        order.findViewById(R.id.MENU_SAVE_BUTTON).performClick();
        assertTrue(order.isFinishing());

        JobRig.back(info);
        assertEquals("3.00", text(newOrder(info), R.id.MitarbeiterStundenEditValue));   // a second order: the day's hours left
        JobRig.row(info.findViewById(R.id.LeistungInfoExpandableListView), "WA-4711").performClick();
        JobRig.choose(info.getString(R.string.item_werkstattauftrag_view));
        Werkstattauftrag_Zusammenfassung view = JobRig.next(info);
        assertEquals("WA-4711", text(view, R.id.AuftragsNrtxt));
        assertEquals("6.0", text(view, R.id.MitarbeiterStundenEditValue));
        assertEquals("6420.0", text(view, R.id.ZaehlerEditValue));
        assertEquals("Hydraulikschlauch getauscht", text(view, R.id.LebenslaufTxtEditValue));

        AppState.getSettings().setAllowSendFutureData(true);   // today's hours (and their order) are sent before the day ends
        AppState.getSettings().saveSettings();
        rig.sync();
        List<Map<String, Object>> sent = rig.server.store().rows("Werkstattauftrag");
        assertEquals(1, sent.size());
        assertEquals("WA-4711", sent.get(0).get("WerkstattAuftragsnummer"));
        assertEquals(6.0, ((Number) sent.get(0).get("ErfassteStunden")).doubleValue(), 0.001);
        assertEquals(6420.0, ((Number) sent.get(0).get("Zaehlerstand")).doubleValue(), 0.001);
        JobRig.back(info);   // the day is sent: no new order
        assertEquals(View.INVISIBLE, today(info).findViewById(R.id.newAuftragImage).getVisibility());
    }

    /** An order counted in kilometres: the meter field still takes the reading typed after the fields refresh, so it saves. */
    @Test
    public void aKilometreReadingIsTypedAndSaved() {
        WerkstattAuftragErfassung order = newOrder(rig.menu(850));
        ((Spinner) order.findViewById(R.id.Mengeneinheit)).setSelection(2);   // Kilometer
        JobRig.idle();
        type(order, R.id.MitarbeiterStundenEditValue, "6");
        EditText meter = order.findViewById(R.id.ZaehlerEditValue);
        meter.requestFocus();   // the hours field loses the focus: the fields refresh
        for (int key : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2}) {
            meter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            meter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("42", meter.getText().toString());
        JobRig.pick(order, R.id.btn_Notizen, new Intent().putExtra("TXT", "Reifen gewechselt"));
        order.findViewById(R.id.MENU_SAVE_BUTTON).performClick();
        assertTrue(order.isFinishing());
    }

    /** More hours than the day has on the device give the screen's message, and the order is not saved. */
    @Test
    public void moreHoursThanTheDayHasAreRefused() {
        WerkstattAuftragErfassung order = newOrder(rig.menu(850));
        type(order, R.id.MitarbeiterStundenEditValue, "12");
        type(order, R.id.ZaehlerEditValue, "6420");
        order.findViewById(R.id.MENU_SAVE_BUTTON).performClick();
        assertEquals(order.getString(R.string.validating_Werkstattauftrag_Stunden), ShadowToast.getTextOfLatestToast());
        assertFalse(order.isFinishing());
        assertEquals("9.00", text(order, R.id.MitarbeiterStundenEditValue));
    }
}
