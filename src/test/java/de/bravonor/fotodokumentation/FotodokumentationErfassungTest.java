/*
 * Drives a photo documentation entry screen opened with the new button of menu 1200, with a fresh
 * JobRig per test. The main test chooses a site and an area and types a note. It adds one picture
 * through a registered camera activity and one from the gallery, draws on the first in ShowFoto
 * and saves it. It then stores the documentation, reads it back by page index, syncs, and reports
 * a Wi-Fi connection so that the photos reach the server store. The other tests check the toasts
 * shown when the site or the area is missing, and that the colour dialog is gone after the editor
 * is recreated. The pictures are random-noise JPEGs with an EXIF maker tag, so the test can tell
 * whether editing keeps the metadata.
 */
package de.bravonor.fotodokumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.model2.PhotoDocumentation;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import state.AppState;

/** A photo documentation from menu 1200 (-> 1201). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotodokumentationErfassungTest {
    private JobRig rig;
    private FotodokumentationErfassung entry;

    @Before
    public void setUp() throws Exception {
        // The cache is cleared by reflection before the rig is built, so that the provider
        // resolves its paths again against this test's directories.
        Field paths = FileProvider.class.getDeclaredField("sCache");   // the provider keeps the first test's folders
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        rig = new JobRig();
        FotodokumentationInfo info = rig.menu(1200);
        info.findViewById(R.id.MENU_NEW_BUTTON).performClick();
        // New starts the entry screen, which is taken here as the screen under test.
        entry = JobRig.next(info);
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Site choice: the cost center button offers a list, the Bauvorhaben item opens a picker, and
     * the picker's answer carries ID 1001.
     */
    private void chooseSite() {
        JobRig.click(entry, R.id.btn_Kostenstelle);
        JobRig.choose(entry.getString(R.string.btn_Bauvorhaben));
        JobRig.answer(entry, new Intent().putExtra("ID", 1001));
    }

    @Test
    public void twoPhotosAnAreaAndATextAreStoredAndSent() throws Exception {
        chooseSite();
        JobRig.click(entry, R.id.btn_Bereich);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Baufortschritt
        ((EditText) entry.findViewById(R.id.TaetigkeitenTxtEditValue)).setText("Schacht S4 gesetzt");

        // An activity is registered for ACTION_IMAGE_CAPTURE so that the camera button finds a
        // handler and starts it for a result.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(entry.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        JobRig.click(entry, R.id.MENU_CAMERA_BUTTON);
        ShadowActivity.IntentForResult capture = shadowOf(entry).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);   // a provider Uri of a file in the cache
        // The picture is written to the file the output Uri names in the external cache dir, as a
        // camera would, before RESULT_OK is returned.
        Files.write(new File(entry.getExternalCacheDir(), output.getLastPathSegment()).toPath(), picture("Baukamera"));
        // The result carries no data intent; the entry screen has to take the picture from the
        // output file it asked for.
        shadowOf(entry).receiveResult(capture.intent, Activity.RESULT_OK, null);
        File picked = new File(entry.getCacheDir(), "gallery.jpg");
        Files.write(picked.toPath(), picture("Handy"));
        // The gallery result hands over a file Uri to a JPEG placed in the cache dir.
        JobRig.pick(entry, R.id.MENU_GALLERY_BUTTON, new Intent().setData(Uri.fromFile(picked)));

        GridView grid = entry.findViewById(R.id.FotoGallery);
        assertEquals(2, grid.getAdapter().getCount());
        // getView builds the first cell, and clicking it offers the item's options, among them
        // editing.
        grid.getAdapter().getView(0, null, grid).performClick();
        JobRig.choose(entry.getString(R.string.item_edit_foto));
        ShadowActivity.IntentForResult edit = shadowOf(entry).getNextStartedActivityForResult();
        ShowFoto show = JobRig.open(edit.intent);
        // plate holds the first item's file path; its size before editing is compared with the
        // size after saving.
        String path = AppState.currentDocumentation.items.get(0).plate;
        byte[] before = Files.readAllBytes(new File(path).toPath());
        ((ToggleButton) show.findViewById(R.id.MENU_EDITBUTTON)).setChecked(true);
        View canvas = show.findViewById(R.id.EditView);
        // ACTION_DOWN is 0, ACTION_UP is 1 and ACTION_MOVE is 2, so the stroke touches x = 40,
        // then moves to 160, then lifts at 100, all at y = 60.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 40 + 60 * action, 60, 0));
        show.findViewById(R.id.MENU_SAVEBUTTON).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
        // The editor's result intent is handed back to the entry screen, which then takes over the
        // edited picture.
        shadowOf(entry).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(show).getResultIntent());
        // A changed size shows that the edited picture was written back to the same path.
        assertNotEquals(before.length, new File(path).length());
        // The maker tag set in picture() survives the edit.
        assertEquals("Baukamera", new ExifInterface(path).getAttribute(ExifInterface.TAG_MAKE));

        // The documentation is held before saving; its pageIndex is used to read the stored record
        // back.
        PhotoDocumentation doc = AppState.currentDocumentation;
        JobRig.click(entry, R.id.MENU_NEXT_BUTTON);
        assertEquals(entry.getString(R.string.DataSaveSucces), JobRig.text(ShadowToast.getLatestToast().getView()));
        // A new PhotoDocumentation built from the page index reads the stored record, whose fields
        // are compared with the choices made above.
        PhotoDocumentation stored = new PhotoDocumentation(doc.pageIndex);
        assertEquals(1001, stored.checkedCount);
        assertEquals(1, stored.errorCount);
        assertEquals("Schacht S4 gesetzt", stored.note);
        assertEquals(2, stored.items.size());

        rig.sync();
        // After the sync the documentation row is on the server; its ID is what the photos must
        // link to.
        Map<String, Object> sent = rig.server.store().findBy("Fotodokumentation", "Beschreibung", "Schacht S4 gesetzt");
        // Robolectric's connectivity shadow reports a connected Wi-Fi network, and the
        // connectivity broadcast then triggers the photo upload.
        shadowOf(entry.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        entry.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));   // back on Wi-Fi: the photos go up
        JobRig.idle();
        List<Map<String, Object>> photos = rig.server.store().rows("Fotos");
        assertEquals(2, photos.size());
        // The first uploaded photo links to the documentation sent by the sync, and its media is
        // not empty.
        assertEquals(sent.get("ID"), photos.get(0).get("FotoDokumentID"));
        assertTrue(rig.server.store().getMedia("Fotos", photos.get(0).get("FotoId")).bytes.length > 0);
    }

    @Test
    public void documentationWithoutTargetOrAreaAsksForIt() {
        // Saving with no site chosen is refused with a toast that asks for the site.
        JobRig.click(entry, R.id.MENU_NEXT_BUTTON);
        assertEquals(entry.getString(R.string.label_Baustelle_waehlen), ShadowToast.getTextOfLatestToast());
        chooseSite();
        // With a site but no area, the camera button is refused with a toast that asks for the
        // area.
        JobRig.click(entry, R.id.MENU_CAMERA_BUTTON);
        assertEquals(entry.getString(R.string.choice_Bereich_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
    }

    /** The colour dialog is open when the photo editor is turned: the editor comes back without it. */
    @Test
    public void theColourDialogClosesWhenTheEditorIsTurned() throws Exception {
        chooseSite();
        JobRig.click(entry, R.id.btn_Bereich);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File picked = new File(entry.getCacheDir(), "gallery.jpg");
        Files.write(picked.toPath(), picture("Handy"));
        JobRig.pick(entry, R.id.MENU_GALLERY_BUTTON, new Intent().setData(Uri.fromFile(picked)));
        GridView grid = entry.findViewById(R.id.FotoGallery);
        grid.getAdapter().getView(0, null, grid).performClick();
        JobRig.choose(entry.getString(R.string.item_edit_foto));
        // The editor is built through an ActivityController from the intent the entry screen
        // started, so that it can be recreated.
        ActivityController<ShowFoto> editor = Robolectric.buildActivity(ShowFoto.class,
                shadowOf(entry).getNextStartedActivityForResult().intent).setup();
        JobRig.click(editor.get(), R.id.MENU_COLORSBUTTON);
        editor.recreate();
        JobRig.idle();
        // After recreate and idling, no fragment with the colour dialog's tag remains.
        assertNull(editor.get().getSupportFragmentManager().findFragmentByTag("colorsettingsdialog"));
    }

    /** A camera's picture (noise: as big as a real one) with its maker in the EXIF data. */
    private static byte[] picture(String make) throws Exception {
        // 800x600 pixels of opaque random colour: the OR sets alpha to 0xff, and
        // nextInt(0x1000000) picks any 24-bit RGB value. The fixed seed 7 makes every call draw
        // the same pixels, and noise compresses poorly, so the JPEG stays large.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 600; y++)
            for (int x = 0; x < 800; x++)
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
        // ExifInterface saves tags into a file, so the JPEG goes through a temp file before the
        // maker tag is set and the bytes are read back.
        File file = File.createTempFile("picture", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, make);
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }
}
