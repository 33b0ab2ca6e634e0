/*
 * Shows the header fields and positions of one material record chosen by the ID intent extra.
 * onCreate calls loadErfassung, which creates a MaterialRecord, stores it in
 * AppState.currentMaterial and fills date, cost centres and delivery text; the position adapter
 * then reads that same record's entries, so this order must hold. The back button, onBackPressed
 * and onSelect(1) all close with a slide-right transition, while a back key event without repeat
 * goes to confirmExit instead.
 */
package de.bravonor.materialerfassung;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.MaterialPositionAdapter;
import app.model.SwipeResultActivity;
import app.model2.MaterialRecord;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

public class MaterialerfassungUbersicht extends SwipeResultActivity implements
		View.OnLongClickListener {

	@Override
	public void onSelect(int index) {
		switch (index) {

		case 1:
			closeActivity();
			break;

		}
	}

	private static final String TAG = MaterialerfassungUbersicht.class
			.getSimpleName()
			+ ",";

	private Context context;

	private MaterialPositionAdapter positionAdapter = null;
	private ListView positionListView = null;
	boolean dataLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.material_erfassung_uebersicht);

		context = getAppContext();


		TextView MaterialerfassungBackText3 = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		MaterialerfassungBackText3.setOnClickListener(backClickListener);

		// Must run before the adapter below, which reads the entries of AppState.currentMaterial
		// set here.
		loadErfassung();

		positionListView = (ListView) findViewById(R.id.ArttikelListView);
		positionAdapter = new MaterialPositionAdapter(context,
				R.layout.materialerfassung_position_row, AppState.currentMaterial.getEntries(), this,
				positionListView);

		positionListView.setAdapter(positionAdapter);

	}

	private void loadErfassung() {

		Bundle extras = getIntent().getExtras();
		// A missing ID key gives 0 from getInt.
		Integer id = extras.getInt("ID");
		// The record is stored globally and also kept locally for filling the fields.
		MaterialRecord record = AppState.currentMaterial = new MaterialRecord(id);
		showErfassung(record);

	}

	private void showErfassung(MaterialRecord record) {
		try {
			TextView datum = (TextView) findViewById(R.id.Datumtxt);
			datum.setText(record.formatDate());
			TextView stock1 = (TextView) findViewById(R.id.KstAbgangtxt);
			// The outgoing cost centre is looked up only for a pending-content id above 0;
			// otherwise the field keeps its layout text.
			if (record.getPendingContent().getId() > 0)
				stock1.setText(AppState.getDatabase()
						.getCostCenter(
								record.getPendingContent().getId(),
								record.getPendingContent().kind)
						.toString());
			TextView stock2 = (TextView) findViewById(R.id.KstZugangtxt);
			TextView llsNr = (TextView) findViewById(R.id.LieferscheinNrtxt);
			llsNr.setText(record.getText());
			stock2.setText(record.getContent().toString());

		} catch (Exception ex) {
			// Errors are logged at debug level, and fields after the failing one stay unfilled.
			Log.d("bau-mobil", TAG + "ShowErfassung:" + ex.toString());
		}
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public boolean onLongClick(View v) {
		return false;

	}

	final View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				closeActivity();
				break;
			}

		}
	};

	@Override
	public void onBackPressed() {
		AppUtils.vibrate2(getAppContext());
		closeActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A first back key press, without repeat, is consumed and handed to confirmExit; the menu
		// key is consumed doing nothing.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			confirmExit();
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {

			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

}
