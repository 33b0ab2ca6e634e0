/*
 * Checks menu 1300, where WebReports picks a report type from a spinner and Next either fetches a
 * PDF or opens a local screen. setUp builds a JobRig and registers a PDF viewer so that a view
 * intent for a PDF can resolve. Each test then selects a spinner position through reports and
 * presses Next. The cases are a downloaded daily report handed to the viewer, the local day
 * overview built from hours saved just before, and a report refused without a project.
 */
package de.bravonor.report;

import static de.bravonor.baumobil.JobRig.click;
import static de.bravonor.baumobil.JobRig.next;
import static de.bravonor.baumobil.JobRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.model.ActivityHelper;
import app.model2.CostCenter;
import app.model2.HourRecording;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import state.AppState;

/** Menu 1300: reports from the company's report server and the local day overview. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobTest {
    private JobRig rig;

    @After
    public void tearDown() {
        rig.stop();
    }

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
        // Registering this resolve info gives the package manager a handler for a PDF view intent
        // on the content URI below; the first test expects its class name on the started intent.
        ResolveInfo viewer = new ResolveInfo();   // an installed PDF app
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.pdf";
        viewer.activityInfo.name = "org.example.pdf.ViewerActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://de.bravonor.baumobil/report.pdf"), "application/pdf"), viewer);
    }

    /**
     * Opens menu 1300 and selects the spinner position of a report type; idle runs any work queued
     * by the selection before Next is pressed.
     */
    private WebReports reports(int type) {
        WebReports screen = rig.menu(1300);
        ((Spinner) screen.findViewById(R.id.webreportspinner)).setSelection(type);
        JobRig.idle();
        return screen;
    }

    @Test
    public void dailyReportIsDownloadedAndHandedToThePdfViewer() throws Exception {
        WebReports screen = reports(0);   // Tagesbericht, today
        click(screen, R.id.MENU_NEXT_BUTTON);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("org.example.pdf.ViewerActivity", view.getComponent().getClassName());
        // The PDF is expected in the app's external files folder, while the intent's path only has
        // to end in the same file name.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Android/data/de.bravonor.baumobil/files/Tagesbericht.pdf");
        assertTrue(view.getData().getPath().endsWith("/Tagesbericht.pdf"));
        // ISO-8859-1 maps each byte to one char, so the binary PDF reads without decoding errors
        // and its plain-text markers can be searched; the request must name the report and today
        // as FROMDATE in yyyyMMdd.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(text, text.startsWith("%PDF") && text.contains("(TagesberichtReport)") && text.contains("(FROMDATE = " + today + ")"));
    }

    @Test
    public void dayOverviewShowsTheHoursOfARecordedDay() throws Exception {
        Date today = AppUtils.truncateToDay(new Date());
        // Hours for today on project 1001 are saved for employees 103 and 104 with a cost center
        // of Integer.MIN_VALUE; saveWithLock must report success before the overview is opened.
        AppState.recording = new HourRecording(today, AppState.getSettings(), new ActivityHelper(102, AppState.getDatabase().getBuilding(1001), "LE", 0, today));
        AppState.recording.updateEntries(new ArrayList<>(List.of(103, 104)), new CostCenter(Integer.MIN_VALUE));
        assertTrue(AppState.recording.saveWithLock());
        AppState.recording = null;
        WebReports screen = reports(5);   // Tagesbericht Bauvorhaben: the local day overview, today
        click(screen, R.id.MENU_NEXT_BUTTON);
        TagesuebersichtReport overview = next(screen);
        String shown = text(overview.getWindow().getDecorView());
        // matches takes a regex, so pipes and parentheses are escaped, and [.,] accepts the
        // decimal separator of any locale; the employees appear by surname, Hoffmann before
        // Wagner.
        String hours = " \\| 9[.,]00 \\| 08:00-17:00 \\| 0[.,]00";   // the settings' default day, no break
        assertTrue(shown, shown.matches("Kanalsanierung Hauptstraße \\| 1001 \\| Leistungsstunden \\| Hoffmann, Jan \\(104\\)" + hours
                + " \\| Wagner, Stefan \\(103\\)" + hours + " \\| Zurück \\| Abbrechen \\| " + AppUtils.formatMediumDate(today)));
    }

    @Test
    public void constructionDiaryWithoutProjectAsksForOne() throws Exception {
        // With no project chosen, Next shows the choice_Bauvorhaben_txt toast and starts no
        // activity.
        WebReports screen = reports(2);   // Bautagebuch: needs a project
        click(screen, R.id.MENU_NEXT_BUTTON);
        assertEquals(screen.getString(R.string.choice_Bauvorhaben_txt), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
