/*
 * Runs the photo browser under Robolectric with native graphics against a JobRig, whose server
 * store is seeded before the screens are driven. The first test adds a documentation dated 90 days
 * back and one JPEG photo each for documentation 1 and for that new one. It then picks cost center
 * 1001 and the first area on the choice screen, moves the start year one back and follows the
 * listed documentations into the photo viewer. The second test rebuilds the choice screen after
 * moving the start year and checks that the end wheel kept its value. Each test gets a fresh
 * JobRig in setUp, and tearDown stops it.
 */
package de.bravonor.fotodokumentation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import de.bravonor.fotodokumentation.Drawableview.DrawableView;
import kankan.wheel.widget.WheelView;

/** The server's photos of a project over a date range (menu 1220 -> 70102 -> 1250). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoBrowserTest {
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
    public void projectsPhotosOverADateRangeAreListedAndOneIsOpened() throws Exception {
        // A solid 320x240 bitmap compressed to JPEG at quality 90; the viewer's bitmap size is
        // compared with these numbers at the end.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Dates go into the store in the /Date(milliseconds)/ form; the insert's generated ID is
        // kept to link a photo to this documentation.
        Object old = rig.server.store().insert("Fotodokumentation", Map.of("ID_Kostenstelle", 1001, "ID_Bereich", 1, "ID_PersonalNr_Erfasser", 102,
                "ErfassungDatum", "/Date(" + JobRig.day(-90).getTime() + ")/", "Beschreibung", "Baugrube ausgehoben")).get("ID");
        for (Object doc : new Object[] {1, old}) {   // the seed's documentation of three days ago, and one of three months ago
            Map<String, Object> photo = rig.server.store().insert("Fotos", Map.of("FotoDokumentID", doc, "FileName", "f.jpg",
                    "ContentType", "image/jpeg", "DateAdded", "/Date(" + JobRig.day(-3).getTime() + ")/"));
            // The same JPEG bytes become each photo's media under the FotoId the insert generated.
            rig.server.store().putMedia("Fotos", photo.get("FotoId"), jpeg.toByteArray(), "image/jpeg");
        }

        FotoBrowserMakeChoice choice = rig.menu(1220);
        ((RadioGroup) choice.findViewById(R.id.radioGroupGF)).check(R.id.radio_Bauvorhaben);
        // The button opens the site picker, whose result is answered with ID 1001.
        JobRig.click(choice, R.id.Button_Voreinstellungen_GeraetFahrzeug);
        JobRig.answer(choice, new Intent().putExtra("ID", 1001));
        JobRig.click(choice, R.id.btn_Bereich);
        View areas = ((DialogFragment) choice.getSupportFragmentManager().findFragmentByTag("bereichedialog")).getView();
        ((ListView) areas.findViewById(R.id.Button_OK).getTag()).setItemChecked(0, true);   // Baufortschritt
        areas.findViewById(R.id.Button_OK).performClick();
        WheelView fromYear = choice.findViewById(R.id.wheel_Year);   // the first wheels: the range's start
        // Moving the start year one item back widens the range enough to take in the older
        // documentation, as the count of 2 below shows.
        JobRig.turn(choice, R.id.wheel_Year, fromYear.getCurrentItem() - 1);
        JobRig.click(choice, R.id.MENU_NEXT_BUTTON);
        FotoDokumentationBrowser browser = JobRig.next(choice);

        RecyclerView docs = browser.findViewById(R.id.Fotodoku_recycler_view);
        // Polls for up to 5 seconds of uptime, idling the rig on each round, until the adapter has
        // items.
        for (long end = SystemClock.uptimeMillis() + 5000; docs.getAdapter().getItemCount() == 0 && SystemClock.uptimeMillis() < end; )
            JobRig.idle();   // the paged list loads on a background thread
        // A RecyclerView creates child views only during layout, so an exact 720x2400 measure and
        // layout pass is needed before getChildAt returns rows.
        docs.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        docs.layout(0, 0, 720, 2400);
        // Both documentations are listed: the seeded one and the one inserted above.
        assertEquals(2, docs.getAdapter().getItemCount());
        assertEquals("Schacht S3 gesetzt", JobRig.text(docs.getChildAt(0).findViewById(R.id.dokumentation__Beschreibung)));
        RecyclerView photos = docs.getChildAt(0).findViewById(R.id.dokumentation_FotoListView);
        // The photo row inside the first documentation needs its own layout pass before its first
        // child exists.
        photos.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        photos.layout(0, 0, 720, 300);
        // Clicking the first photo's expand view starts the viewer, which downloads the picture.
        photos.getChildAt(0).findViewById(R.id.fotoexpand).performClick();
        JobRig.idle();

        ShowFoto show = JobRig.next(browser);
        Bitmap shown = ((DrawableView) show.findViewById(R.id.EditView)).getEditedBitmap();
        assertEquals(320, shown.getWidth());   // the server's picture, downloaded
        assertEquals(240, shown.getHeight());
    }

    /** The range's start moved back a year, then the screen turned: the end's wheel still shows its own year. */
    @Test
    public void eachDateWheelKeepsItsDateWhenTheScreenIsTurned() {
        // The choice screen is rebuilt from the intent of the one the menu opened, so that an
        // ActivityController owns it and can recreate it.
        ActivityController<FotoBrowserMakeChoice> screen = Robolectric.buildActivity(FotoBrowserMakeChoice.class,
                rig.menu(1220).getIntent()).setup();
        // The end year is read before anything is changed, as the reference for the check after
        // recreate.
        int endYear = endYearWheel(screen.get()).getCurrentItem();
        WheelView fromYear = screen.get().findViewById(R.id.wheel_Year);   // the first wheels: the range's start
        JobRig.turn(screen.get(), R.id.wheel_Year, fromYear.getCurrentItem() - 1);
        // recreate runs the destroy-and-create cycle of a configuration change, as turning the
        // screen does.
        screen.recreate();
        assertEquals(endYear, endYearWheel(screen.get()).getCurrentItem());
    }

    /**
     * The end date's wheels sit in the fragment tagged TODATE; an activity-wide findViewById of
     * wheel_Year returns the start's wheel instead.
     */
    private static WheelView endYearWheel(FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentByTag("TODATE").getView().findViewById(R.id.wheel_Year);
    }
}
