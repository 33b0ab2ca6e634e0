/*
 * Lets the user pick images from the device's external MediaStore in a grid and returns the chosen
 * Uris to the caller. onCreate queries images newest first by DATE_TAKEN and gives the cursor and
 * the current selection to PhotoSelectionAdapter, which tracks the selected Uris. The accept
 * button puts that selection into the launching intent under FOTOS and finishes with RESULT_OK.
 * The selection is saved in the bundle, and the grid uses 2 columns in portrait and 3 in
 * landscape.
 */
package de.bravonor.fotodokumentation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.adapter.PhotoSelectionAdapter;

import java.util.ArrayList;

public class FotodokumentationGallery extends Activity {
	private static final String logTag = FotodokumentationGallery.class
			.getSimpleName();

	public GridView gridView;
	public PhotoSelectionAdapter adapter;
	private Cursor cursor;

	/**
	 * Starts empty, and after recreation it is replaced by the saved list before the adapter is
	 * built.
	 */
	private ArrayList<Uri> selectedPhotos = new ArrayList<Uri>();
	private int columnCount = 4;

	final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			final int id = view.getId();
			AppUtils.vibrate2(view.getContext());
			if (id == R.id.MENU_BACK_BUTTON) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			} else if (id == R.id.MENU_EXIT_BUTTON) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			} else if (id == R.id.MENU_UEBERNAHME) {
				// With nothing selected a toast asks for a picture and the gallery stays open. Any
				// exception in this branch leaves without setting a result.
				try {
					ArrayList<Uri> list = adapter.getSelectedUris();
					if (list.size() == 0) {
						AppUtils
								.showToast(
										getApplicationContext(),
										R.string.Dialog_PleaseselectOnePicture);
					} else {
						// The launching intent is reused as the result, so the caller gets its own
						// extras back along with FOTOS.
						Intent intent = getIntent();
						intent.putParcelableArrayListExtra("FOTOS", list);
						setResult(RESULT_OK, intent);
						finish();
					}

				} catch (Exception e) {
					return;
				}
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Landscape gives 3 columns and portrait 2, and any other orientation value leaves the
		// grid as it is.
		switch (newConfig.orientation) {

		case Configuration.ORIENTATION_LANDSCAPE:
			columnCount = 0;
			gridView.setNumColumns(3);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			columnCount = 1;
			gridView.setNumColumns(2);
			break;
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fotodokumentation_gallery);

		int[] drawable_Ids = { 0 };
		String[] queryDB = {
		"_id",
				"_id",
				"_data",
				"orientation"
};


		try {
			// From API R the projection adds IS_FAVORITE and queries the external volume URI.
			// Older versions query EXTERNAL_CONTENT_URI with the base projection.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				queryDB = new String[]{
					MediaStore.Images.Media._ID,
							MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.ORIENTATION,
							MediaStore.Images.Media.IS_FAVORITE
			};
			Uri images = MediaStore.Images.Media.getContentUri("external").buildUpon()
							.build();
				final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
			cursor = getApplication().getContentResolver().query(images, queryDB, null, null, sortOrder);
			}
			else {
				final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
				cursor = getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, queryDB, null, null, sortOrder);
			}
			// A null cursor throws here, and that lands in the catch below, which closes the
			// gallery.
			Log.d("bau-mobil", logTag + "Cursor count " + cursor.getCount());

			if (savedInstanceState != null) {
				selectedPhotos = savedInstanceState.getParcelableArrayList("FOTOS");
			}

			// The adapter receives the projection and the id array together with the cursor and
			// the previous selection.
			adapter =  new PhotoSelectionAdapter(this, R.layout.fotodokumentation_galleryitem, cursor, queryDB, drawable_Ids, selectedPhotos);

		    gridView = findViewById(R.id.PhoneImageGrid);
			gridView.setAdapter(adapter);
			gridView.setNumColumns(2);

		} catch (Exception e) {
			// Any setup failure is logged and the activity finishes without a result. The return
			// skips the column and listener setup.
			Log.e("bau-mobil", logTag + e.getMessage());
			finish();
			return;
		}
		// The starting orientation is worked out from the display size, because
		// onConfigurationChanged only covers changes that happen later.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display.getWidth() > display.getHeight()) {
			//display is in landscape
			gridView.setNumColumns(3);
		}

		// Full sensor rotation is allowed, so the grid may change columns at any time.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		((TextView) findViewById(R.id.MENU_EXIT_BUTTON)).setOnClickListener(clickListener);
		((TextView) findViewById(R.id.MENU_UEBERNAHME)).setOnClickListener(clickListener);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current selection to the next instance across a configuration restart.
		return adapter.getSelectedUris();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved under the same FOTOS key that onCreate reads back.
		outState.putParcelableArrayList("FOTOS", adapter.getSelectedUris());
		super.onSaveInstanceState(outState);
	}

}
