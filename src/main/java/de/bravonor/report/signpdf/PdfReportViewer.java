/*
 * Hosts a ReportFragment in R.id.container after forcing the app into day mode, and records the
 * device orientation in orientationMode whenever the configuration changes.
 */
package de.bravonor.report.signpdf;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import de.bravonor.baumobil.R;

import fragment.ReportFragment;
import app.model.SwipeActivity;

/**
 * View the generated pdf with signature
 */
public class PdfReportViewer extends SwipeActivity {

	// Orientation mode 0=landscape; 1=portrait
	private int orientationMode;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientations other than landscape and portrait leave the previous value unchanged.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			orientationMode = 0;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			orientationMode = 1;
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This sets the process-wide default, so it applies to every AppCompat activity and not
		// only this one.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

		final int nightModeFlags = getResources().getConfiguration().uiMode;
		setContentView(R.layout.pdf_report);

		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores the existing one, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new ReportFragment()).commit();
		}
	}
}
