package de.bravonor.fotodokumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.bravonor.baumobil.JobSetup;
import de.bravonor.baumobil.R;

/** J15: a photo documentation from menu 1200 (-> 1201). */
@RunWith(RobolectricTestRunner.class)
public class FotodokumentationErfassungTest {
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
    public void documentationWithoutTargetAsksForTheSite() {
        FotodokumentationInfo info = job.open(1200, 0);
        FotodokumentationErfassung entry = JobSetup.start(JobSetup.click(info, R.id.MENU_NEW_BUTTON));
        entry.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        JobSetup.idle();
        assertEquals(entry.getString(R.string.label_Baustelle_waehlen), ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
    }
}
