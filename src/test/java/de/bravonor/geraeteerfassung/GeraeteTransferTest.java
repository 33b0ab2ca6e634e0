/*
 * Tests the device transfer flow across its screens, with helpers that build on one another.
 * devices() starts a transfer from 1001 to 1002 in menu 660 and picks devices, and send() releases
 * such a transfer and returns the newest server row. receive() opens that transfer's receipt in
 * menu 661 by its receipt number, and finish() confirms the delivery. The first test checks the
 * release, that a device already on its way cannot be released again, and the delivered counts
 * after receipt. The second unticks devices, checks the message for none ticked, and finds the
 * partial delivery in the history of menu 662.
 */
package de.bravonor.geraeteerfassung;

import static de.bravonor.baumobil.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.text.MessageFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import de.bravonor.geraetemenue.Geraete_Menu;
import state.AppState;

/** A transfer of two devices released (660 -> 643), received by its number (661 -> 645), the history (662). */
@RunWith(RobolectricTestRunner.class)
public class GeraeteTransferTest {
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /** A new transfer from 1001 to 1002 with the devices picked. */
    private GeraeteTransferAbgangGeraete devices(Integer... ids) {
        GeraeteTransferAbgang transfer = rig.menu(660);
        pick(transfer, R.id.Button_AbgangKostenstelle, new Intent().putExtra("ID", 1001));
        pick(transfer, R.id.Button_KostenstelleZugang, new Intent().putExtra("ID", 1002));
        transfer.findViewById(R.id.Button_Transfer_Datum).performClick();   // a new transfer has no date yet
        // Confirming the date dialog with its preset value gives the transfer its date.
        ShadowDialog.getLatestDialog().findViewById(R.id.Button_OK).performClick();
        transfer.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        GeraeteTransferAbgangGeraete devices = next(transfer);
        // The device picker's answer lists the chosen IDs under SELECTEDGERAET.
        pick(devices, R.id.MENU_EDIT_BUTTON,
                new Intent().putIntegerArrayListExtra("SELECTEDGERAET", new ArrayList<>(List.of(ids))));
        return devices;
    }

    /** Releases a transfer of 2001 and 2002 from 1001 to 1002; the server's row. */
    private Map<String, Object> send() {
        // Three are picked and one is ticked off by name below; the first test expects two
        // positions left.
        GeraeteTransferAbgangGeraete devices = devices(2001, 2002, 2004);
        back(devices);   // the picker closed: the list shows the picked devices
        row(devices.findViewById(R.id.Erfassung_SelectedGeraetelistView), "Rüttelplatte Bomag BPR 35").performClick();   // ticked off again
        devices.findViewById(R.id.MENU_FREIGABE_BUTTON).performClick();   // release: asks first
        // The positive button of the confirm dialog releases; idle lets the upload finish before
        // the server rows are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Geraete_Menu.class.getName(), shadowOf(devices).getNextStartedActivity().getComponent().getClassName());
        List<Map<String, Object>> rows = rig.server.store().rows("Geraete_Transfer");
        // The last row of the set is returned as the transfer just released.
        return rows.get(rows.size() - 1);
    }

    /** Opens the receipt of a transfer by its number: the list of its devices, all ticked. */
    private GeraeteTransferZugangGeraete receive(Map<String, Object> sent) {
        GeraeteTransferZugang receipt = rig.menu(661);
        EditText number = receipt.findViewById(R.id.Belegnummer);
        number.setText(String.valueOf(sent.get("BelegNummer")));
        // The keyboard's done action submits the number; idle lets what it starts finish before
        // Next is pressed.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        receipt.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        return next(receipt);
    }

    /**
     * Scans the sent row's positions for the one whose ID_Kostenstelle equals the device and
     * returns its geliefert count, failing the test if there is none. The same map is read again
     * after receipt, where the tests expect the counts to have changed.
     */
    private static int delivered(Map<String, Object> sent, int device) {
        for (Object p : (List<?>) sent.get("tbl_Geraete_Transfer_Position"))
            if (((Number) ((Map<?, ?>) p).get("ID_Kostenstelle")).intValue() == device)
                return ((Number) ((Map<?, ?>) p).get("geliefert")).intValue();
        throw new AssertionError("no position " + device);
    }

    /**
     * Next on the receipt list saves the delivery; success is the return to the device menu.
     */
    private static void finish(GeraeteTransferZugangGeraete delivery) {
        delivery.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        idle();
        assertEquals(Geraete_Menu.class.getName(), shadowOf(delivery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void transferOfTwoDevicesIsSentAndReceivedByNumber() {
        Map<String, Object> sent = send();
        assertEquals(1001, ((Number) sent.get("ID_Kostenstelle_Abgang")).intValue());
        assertEquals(1002, ((Number) sent.get("ID_Kostenstelle_Zugang")).intValue());
        // Both positions start undelivered after the release.
        assertEquals(0, delivered(sent, 2001) + delivered(sent, 2002));
        assertEquals(2, ((List<?>) sent.get("tbl_Geraete_Transfer_Position")).size());

        GeraeteTransferAbgangGeraete again = devices(2001);   // a device on its way can't be sent again
        // Reset so that the null check below proves this second release attempt showed no dialog.
        ShadowAlertDialog.reset();
        again.findViewById(R.id.MENU_FREIGABE_BUTTON).performClick();
        // The expected toast text is the app's message formatted with device 2001 from the local
        // database.
        assertEquals(MessageFormat.format(again.getString(R.string.DialogGeraetInTransfer), AppState.getDatabase().getDevice(2001)),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // not even asked
        assertEquals(1, rig.server.store().rows("Geraete_Transfer").stream()
                .filter(t -> t.get("BelegStatus") != null && ((Number) t.get("BelegStatus")).intValue() == 2).count());   // one released
        finish(receive(sent));
        // After a receipt with every device ticked, each of the two positions counts one.
        assertEquals(2, delivered(sent, 2001) + delivered(sent, 2002));
    }

    @Test
    public void transferPartlyDeliveredIsShownSoInTheHistory() {
        Map<String, Object> sent = send();
        GeraeteTransferZugangGeraete delivery = receive(sent);
        ViewGroup list = delivery.findViewById(R.id.Erfassung_SelectedGeraetelistView);
        // Both rows start ticked, so these clicks untick them and leave none.
        row(list, "Minibagger Kubota KX057").findViewById(R.id.geraet_list_checkbox).performClick();
        row(list, "Mobilbagger Liebherr A 914").findViewById(R.id.geraet_list_checkbox).performClick();
        delivery.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // none ticked
        assertEquals(delivery.getString(R.string.validating_TransferCount),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Ticking only the excavator 2001 back delivers it alone: 2001 counts 1 and 2002 stays 0.
        row(list, "Mobilbagger Liebherr A 914").findViewById(R.id.geraet_list_checkbox).performClick();
        finish(delivery);
        assertEquals(1, delivered(sent, 2001));
        assertEquals(0, delivered(sent, 2002));

        GeraeteTransferHistorieTreeView history = rig.menu(662);
        // row() is called without using its result, so the lookup itself is the check for the
        // receipt number with the partial-delivery status.
        row(history.findViewById(R.id.GeraetetransferTreelistView), "Lieferschein " + sent.get("BelegNummer") + ": "
                + history.getString(R.string.TransferStatus_TEILLIEFERUNG));
    }
}
