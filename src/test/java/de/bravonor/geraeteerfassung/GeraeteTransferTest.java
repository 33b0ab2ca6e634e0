package de.bravonor.geraeteerfassung;

import static de.bravonor.geraeteerfassung.DeviceJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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

import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import stubs.server.Server;

/** J13: a transfer of two devices released (660 -> 643) reaches the server and is received by its number (661 -> 645). */
@RunWith(RobolectricTestRunner.class)
public class GeraeteTransferTest {
    private Server server;

    @Before
    public void setUp() throws Exception {
        server = startAndSync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void transferOfTwoDevicesIsSentAndReceivedByNumber() {
        int before = server.store().rows("Geraete_Transfer").size();
        GeraeteTransferAbgang transfer = open(660);
        pick(transfer, R.id.Button_AbgangKostenstelle, BauvorhabenSearch.class, id(1001));
        pick(transfer, R.id.Button_KostenstelleZugang, BauvorhabenSearch.class, id(1002));
        transfer.findViewById(R.id.Button_Transfer_Datum).performClick();   // a new transfer has no date yet
        ShadowDialog.getLatestDialog().findViewById(R.id.Button_OK).performClick();
        GeraeteTransferAbgangGeraete devices = next(transfer, R.id.MENU_NEXT_BUTTON);
        pick(devices, R.id.MENU_EDIT_BUTTON, Editselected_Geraete.class,
                new Intent().putIntegerArrayListExtra("SELECTEDGERAET", new ArrayList<>(List.of(2001, 2002))));
        devices.findViewById(R.id.MENU_FREIGABE_BUTTON).performClick();   // release: asks first
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(de.bravonor.geraetemenue.Geraete_Menu.class.getName(),
                shadowOf(devices).getNextStartedActivity().getComponent().getClassName());

        List<Map<String, Object>> rows = server.store().rows("Geraete_Transfer");
        assertEquals(before + 1, rows.size());
        Map<String, Object> sent = rows.get(rows.size() - 1);
        assertEquals(1001, ((Number) sent.get("ID_Kostenstelle_Abgang")).intValue());
        assertEquals(1002, ((Number) sent.get("ID_Kostenstelle_Zugang")).intValue());
        assertEquals(2, ((List<?>) sent.get("tbl_Geraete_Transfer_Position")).size());

        // received by its receipt number: all devices ticked = delivered
        GeraeteTransferZugang receipt = open(661);
        EditText number = receipt.findViewById(R.id.Belegnummer);
        number.setText(String.valueOf(sent.get("BelegNummer")));
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        GeraeteTransferZugangGeraete delivery = next(receipt, R.id.MENU_NEXT_BUTTON);
        delivery.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        idle();
        assertEquals(de.bravonor.geraetemenue.Geraete_Menu.class.getName(),
                shadowOf(delivery).getNextStartedActivity().getComponent().getClassName());
        sent = server.store().rows("Geraete_Transfer").get(rows.size() - 1);
        for (Object position : (List<?>) sent.get("tbl_Geraete_Transfer_Position"))
            assertEquals(1, ((Number) ((Map<?, ?>) position).get("geliefert")).intValue());
    }
}
