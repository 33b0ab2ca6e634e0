/*
 * Shows one record's details and its device positions. onCreate wires the back button, then
 * loadErfassung reads the "ID" extra, builds a Project, stores it in AppState.currentProject and
 * fills the detail fields. The device list adapter then reads its positions from
 * AppState.currentProject, so loadErfassung must run before the adapter is built. The back button,
 * swipe selection 1 and the back press all leave through closeWithTransition.
 */
package de.bravonor.geraeteerfassung;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import state.AppState;

import app.adapter.DeviceListAdapter;

import app.model.SwipeResultActivity;

import app.model2.Project;

public class GeraeteVeraenderungUbersicht extends SwipeResultActivity implements View.OnLongClickListener {
    
	private final static String TAG = GeraeteVeraenderungUbersicht.class.getSimpleName()+",";
    
	private DeviceListAdapter deviceAdapter = null;

	private ListView deviceList = null;

	private Context context;
	boolean loading = false;



	private void loadErfassung() {
		Bundle extras = getIntent().getExtras();
		// getInt gives 0 when the "ID" key is missing.
		Integer ID = extras.getInt("ID");
		
		Project item = new Project(ID);
		
		// Global current project, read in onCreate right after this for the device list.
		AppState.currentProject=item;
		
		showErfassung(item);
	}

	/**
	 * The cost-center lookup runs only when the unit id is above 0, otherwise that field keeps its
	 * layout text. Any exception is logged at debug level and leaves the fields after it unfilled.
	 */
	private void showErfassung(Project erfassung) {
		try {
			TextView detailtxt = (TextView) findViewById(R.id.Datumtxt);
			detailtxt.setText(erfassung.getDateText());
			detailtxt = (TextView) findViewById(R.id.KstAbgangtxt);
			if (erfassung.getUnit().getId() > 0)
				detailtxt.setText(AppState.getDatabase().getCostCenter(
						erfassung.getUnit().getId(),erfassung.getUnit().kind).toString());

			TextView zugangtxt = (TextView) findViewById(R.id.KstZugangtxt);
			detailtxt = (TextView) findViewById(R.id.Infotxt);
			detailtxt.setText(erfassung.getName());
			if (erfassung.getCostCenter() != null)
				zugangtxt.setText(erfassung.getCostCenter().toString());
		} catch (Exception ex) {
			Log.d("bau-mobil", TAG + "ShowErfassung:" + ex.toString());
		}

	}

	/**
	 * Single exit path with a slide-right animation, shared by back button, swipe and back press.
	 */
	private void closeWithTransition() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	final View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());

			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				closeWithTransition();
				break;

			}
		}
	};

	@Override
	public boolean onLongClick(View v) {
		return false;
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.geraeteveraenderung_erfassung_uebersicht);

		context = getAppContext();
		int appId = getApplicationInfo().uid;

		TextView backTxt = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		backTxt.setOnClickListener(backClickListener);

		loadErfassung();

		deviceList = (ListView) findViewById(R.id.GeraetelListView);
		deviceAdapter = new DeviceListAdapter(context, AppState.currentProject.getPositions());
		deviceList.setAdapter(deviceAdapter);

	}

	@Override
	public void onSelect(int selection) {
		// Only selection 1 closes the screen; other values do nothing.
		if (selection == 1) {
			closeWithTransition();
		}
	};

	@Override
	public void onBackPressed() {
		AppUtils.vibrate2(getAppContext());

			closeWithTransition();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back-key event (repeat count 0) calls handleBackKey, so holding the key
		// does not repeat it. The menu key is consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				handleBackKey();
			}
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
