/*
 * Receives a transfer by barcode. The seed's transfer with receipt number 1001 is marked released
 * and given a code in the fake server's store. The scan button starts scanning, and
 * BarcodeDetector.scan feeds the label in, after which the number field must read 1001. Next opens
 * the device list, Next again saves the receipt with every device still ticked, and each position
 * of the stored transfer must count one delivered.
 */
package de.bravonor.geraeteerfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;

/** A released transfer received by scanning the barcode on its receipt (661 -> 645), all devices delivered. */
@RunWith(RobolectricTestRunner.class)
public class TransferBarcodeTest {
    /**
     * The code stored on the transfer and then scanned; it is only ever compared as a whole
     * string.
     */
    private static final String LABEL = "$$$C2M$$$1001";
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void transferScannedFromItsReceiptIsReceivedAsDelivered() {
        Map<String, Object> sent = rig.server.store().findBy("Geraete_Transfer", "BelegNummer", 1001);
        sent.put("BelegStatus", 2L);   // released
        sent.put("Barcode", LABEL);   // the code printed on its receipt
        GeraeteTransferZugang receipt = rig.menu(661);
        receipt.findViewById(R.id.btn_Barcodescan).performClick();
        JobRig.idle();
        // The idle before lets the scanning started by the button run; the idle after lets the
        // number field be filled.
        assertTrue(BarcodeDetector.scan(LABEL));
        JobRig.idle();
        assertEquals("1001", ((EditText) receipt.findViewById(R.id.Belegnummer)).getText().toString());

        receipt.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        GeraeteTransferZugangGeraete delivery = JobRig.next(receipt);
        delivery.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        JobRig.idle();
        assertEquals(de.bravonor.geraetemenue.Geraete_Menu.class.getName(),
                shadowOf(delivery).getNextStartedActivity().getComponent().getClassName());
        // The store's row map is read after the receipt, so its positions show the delivery.
        for (Object position : (List<?>) sent.get("tbl_Geraete_Transfer_Position"))
            assertEquals(1, ((Number) ((Map<?, ?>) position).get("geliefert")).intValue());
    }
}
