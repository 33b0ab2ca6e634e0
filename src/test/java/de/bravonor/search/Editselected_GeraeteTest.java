/*
 * Tests Editselected_Geraete, the device picker, on data seeded by MasterData. The SELECTEDGERAET
 * extra chooses the mode. With null it is a single choice that finishes as soon as a device is
 * scanned. With a list it is a multiple choice that adds the scanned device and returns the list
 * on OK. Scans arrive either as an NFC tag intent through newIntent or, after installPlayServices,
 * as a label passed to BarcodeDetector.scan.
 */
package de.bravonor.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.nfc.NfcAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.data.BaumobilDao;
import de.bravonor.baumobil.R;
import state.AppState;

/** The device picker selecting the device whose code is scanned: by the camera (barcode stand-in) and from an NFC tag. */
@RunWith(RobolectricTestRunner.class)
public class Editselected_GeraeteTest {
    /** The tag id 04:A3:B2:C1, stored as device 2002's customer scan code. */
    private static final Intent TAG = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA3, (byte) 0xB2, (byte) 0xC1});

    @Before
    public void seed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // the app asks for it
        // A fresh database and settings are set before seeding, as in the other picker tests.
        AppState.database = new BaumobilDao(RuntimeEnvironment.getApplication());
        AppState.settings = null; // read again from this test's database
        MasterData.seed(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Builds the picker with the given selection as SELECTEDGERAET and runs it through setup; the
     * controller is returned so tests can deliver new intents to the running activity.
     */
    private ActivityController<Editselected_Geraete> open(ArrayList<Integer> selected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Editselected_Geraete.class)
                .putIntegerArrayListExtra("SELECTEDGERAET", selected);
        return Robolectric.buildActivity(Editselected_Geraete.class, intent).setup();
    }

    @org.junit.After
    public void tearDown() {
        de.bravonor.baumobil.JobRig.closeLists();
    }

    @Test
    public void singleChoiceListsTheDevicesAndReturnsTheScannedOne() {
        // as ZulagenVoreinstellungen and ErfassungVoreinstellungen start it: SELECTEDGERAET null
        ActivityController<Editselected_Geraete> controller = open(null);
        ListView list = controller.get().findViewById(R.id.SelectedGeraete_GeraetelistView);
        // All three seeded devices are listed.
        assertEquals(3, list.getAdapter().getCount());
        // newIntent delivers the tag to the already running picker, and idling lets it look up the
        // device and finish before the result is read.
        controller.newIntent(TAG);
        ShadowLooper.idleMainLooper();
        Editselected_Geraete screen = controller.get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(2002, shadowOf(screen).getResultIntent().getIntExtra("ID", 0));
    }

    @Test
    public void scanAddsTheDeviceToAMultipleChoice() {
        // as ErfassungGeraete starts it: the devices chosen so far
        ActivityController<Editselected_Geraete> controller = open(new ArrayList<>());
        // In the multiple choice the scan only adds the device and the screen stays open until OK;
        // the list started empty, so the result holds just 2002.
        controller.newIntent(TAG);
        ShadowLooper.idleMainLooper();
        Editselected_Geraete screen = controller.get();
        screen.findViewById(R.id.MENU_OK_BUTTON).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Collections.singletonList(2002), shadowOf(screen).getResultIntent().getIntegerArrayListExtra("SELECTEDGERAET"));
    }

    @Test
    public void cameraScanOfADeviceLabelReturnsTheDevice() throws Exception {
        // Play services are installed before the picker is built.
        installPlayServices();
        Editselected_Geraete screen = open(null).get();
        screen.findViewById(R.id.MENU_SCAN_BUTTON).performClick();
        // scan must return true; the label ends in GE2004, the scan code MasterData gives device
        // 2004, which the picker must return.
        assertTrue(BarcodeDetector.scan("$$$C2M$$$GE2004"));   // the app's own device label
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(2004, shadowOf(screen).getResultIntent().getIntExtra("ID", 0));
    }

    /** Google Play services and the Play Store installed, signed with the certificate the services library checks. */
    private static void installPlayServices() throws Exception {
        // Reads the first object of the private static array zza in zzm and calls zzf on it to get
        // the signature bytes; setAccessible is needed because both are not public.
        Field certs = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
        Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        certs.setAccessible(true);
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
        // Both Play services and the Play Store are installed with that signature, the client
        // library's version constant as version code and an enabled application.
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            p.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            p.signatures = new Signature[] {google};
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = name;
            p.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        }
    }
}
