/*
 * Shows the summary of an hour recording as tabs in a TabActivity: an employee tab always, and a
 * driver tab and a device tab only when the recording has vehicles or devices in scope. onCreate
 * reads the launch extras, loads or keeps the shared AppState.recording, wires the menu buttons
 * for either a live entry or a stored or planning record, then calls createTabs. createTabs hands
 * the tab intents to SetupTabsTask, which builds the tab specs and adds them to the TabHost. Once
 * the window is attached, CheckBasHoursTask compares the recording's performance hours with a
 * database sum and warns if they differ by more than the tolerance. The next button saves through
 * saveWithLock and returns to screen 1 with the back stack cleared.
 */
package de.bravonor.stundenerfassung;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.util.ArrayList;

import app.model.BaseActivity4;
import app.model.ValueList;
import app.model2.Activity2;
import app.model2.HourRecording;
import state.AppState;

/**
 * SetupTabsTask is given this activity as a TabActivity, so BaseActivity4 has to stay a
 * TabActivity subclass.
 */
public class ErfassungZusammenfassung extends BaseActivity4 {
	private static final String LOG_TAG = ErfassungZusammenfassung.class.getSimpleName()+ ",";

	/**
	 * Set from the "Planung" extra; when true, the header switches to the planning look and the
	 * next (save) button is removed.
	 */
	private boolean planung = false;
	/**
	 * Limits the tabs to the current order; every tab intent passes it on as CURRENT_ONLY.
	 */
	private boolean currentOnly = false;

	/**
	 * Always builds exactly three slots (0 employee, 1 driver, 2 device) because SetupTabsTask
	 * decides each tab's kind by array position; an absent tab is stored as null so the later
	 * slots keep their positions.
	 */
	private void createTabs() {
		ArrayList<Intent> intents = new ArrayList<Intent>();
		Intent m_intent = new Intent().setClass(ErfassungZusammenfassung.this,
				ErfassungZusam_MitarbeiterTab.class);
		m_intent.putExtra("CURRENT_ONLY", currentOnly);
		intents.add(m_intent);
		
		boolean anyVehicles = false;
		boolean anyDevices = false;
		
		// Without auto-validate the whole recording's vehicle and device lists decide; with
		// auto-validate only those linked to the orders in scope count.
		if (!AppState.recording.isAutoValidate()) {
			anyVehicles = AppState.recording.getVehicles().size() > 0;
			anyDevices = AppState.recording.getDevices().size() > 0;
		} else {
			// With currentOnly the scope is a new list holding just the current order; otherwise
			// it is every order of the recording.
			ValueList<Activity2> orders = new ValueList<>(this);
			if (currentOnly) {
				orders.add(AppState.recording.getCurrentOrder());
			} else {
				orders = AppState.recording.getOrders();
			}
			anyVehicles = AppState.recording.getVehicleListForOrders(orders).size() > 0;
			anyDevices = AppState.recording.getDevicesForOrders(orders).size() > 0;
		}
		
		if (anyVehicles) {
			Intent f_intent = new Intent().setClass(
					ErfassungZusammenfassung.this,
					ErfassungZusam_FahrerTab.class);
			f_intent.putExtra("CURRENT_ONLY", currentOnly);
			intents.add(f_intent);
		} else {
			// The null placeholder keeps the device intent at index 2 even when there is no driver
			// tab.
			intents.add(null);
		}
		
		if (anyDevices) {
			Intent g_intent = new Intent().setClass(
					ErfassungZusammenfassung.this,
					ErfassungZusam_GeraeteTab.class);
			g_intent.putExtra("CURRENT_ONLY", currentOnly);
			intents.add(g_intent);
		} else {
			intents.add(null);
		}
		
		new SetupTabsTask(ErfassungZusammenfassung.this)
				.execute(intents.toArray(new Intent[0]));

	}

	/**
	 * Inflates the tab header layout without a parent and fills in its icon and horizontally
	 * centred label.
	 */
	private static View createTabIndicator(Context context, String label,
			Drawable image) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.settings_tabs_background, null);
		TextView text = (TextView) layout.findViewById(R.id.tabsText);
		ImageView icon = (ImageView) layout.findViewById(R.id.tabsImage);
		icon.setImageDrawable(image);
		text.setText(label);
		text.setGravity(Gravity.CENTER_HORIZONTAL);

		return layout;
	}
	
	/**
	 * Asks yes/no before leaving; the dialog is dismissed on either answer, and only the positive
	 * button clears the stack back to screen 1 and closes this activity without saving.
	 */
	public void confirmFinish() {
		AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO,
			new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(DialogInterface.BUTTON_POSITIVE==which){		
						Intent intent = AppUtils.buildScreenIntent(ErfassungZusammenfassung.this, 1, 0);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
					}
				}
			});
	}

	/**
	 * Navigation is the same in both cases: the intent always carries "save" set to true, and the
	 * argument only chooses between the success toast and the nothing-saved toast.
	 */
	public void exitAfterSave(boolean save) {
		Intent intent = AppUtils
				.buildScreenIntent(getApplicationContext(),
						1, 0);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		intent.putExtra("save", true);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in,
				R.anim.shrink_fade_out_center);
		if (save) {
			AppUtils.showToastWithGravity(getApplicationContext(),
					R.string.DataSaveSucces,
					R.drawable.toastbackground_positivemessage,
					2);
		} else {
			AppUtils.showToastWithGravity(getApplicationContext(),
					R.string.NoDataSaved,
					R.drawable.toastbackground_positivemessage,
					2);
		}
	}
	
	/**
	 * Returns result code 1 together with the intent that started this activity; used by both the
	 * back button and the system back key.
	 */
	public void finishWithResult() {
		Intent intent = getIntent();
		setResult(1, intent);
		finish();
		overridePendingTransition(R.anim.slide_right_in,
				R.anim.slide_right_out);
	}

	final View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_CANCEL_BUTTON:
				confirmFinish();
				break;
			case R.id.MENU_NEXT_BUTTON:
				try {
					// removeUnusedProjects returns how many projects it removed; a count above 0
					// first asks whether the changed data should be saved.
					if (AppState.recording.removeUnusedProjects() > 0 ) {
						// The positive button carries the No label and exits without saving, while
						// the negative button carries Yes and saves; keep each label paired with
						// its action when editing.
						new AlertDialog.Builder(ErfassungZusammenfassung.this)
								.setMessage(R.string.Dialog_ChangedSaveData)
								.setTitle("bau-mobil")
								.setIcon(R.drawable.icon)
								.setPositiveButton(R.string.DialogNo,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												exitAfterSave(false);
											}
										})
								.setNegativeButton(R.string.DialogYes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												boolean save = AppState.recording
														.saveWithLock();
												exitAfterSave(save);
											}
										}).create().show();
					} else {
						boolean save = AppState.recording.saveWithLock();
						exitAfterSave(save);
					}
				} catch (Exception ignore) {
				}
				break;
			case R.id.MENU_BACK_BUTTON:
				finishWithResult();
				break;
			}

		}

	};

	/**
	 * Starts the hours check only once the window is attached, so its warning dialog has a window
	 * to show on; the recording's planning id is the value summed in the database.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		try {
			new CheckBasHoursTask().execute(AppState.recording.getPlanningId());
			
		} catch (Exception e) {
			Log.e("bau-mobil",LOG_TAG + e.getMessage() );
		}

		
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A positive AUFTRAGID makes currentOnly default to true, but an explicit CURRENT_ONLY
			// extra on the next line overrides it; the stored-record branch then forces it back to
			// true for a positive AUFTRAGID.
			int auftrag_id = getIntent().getIntExtra("AUFTRAGID", -1); 
			if (auftrag_id>0) { 
				currentOnly = true;
			}
			currentOnly = getIntent().getBooleanExtra("CURRENT_ONLY", currentOnly);
			setContentView(R.layout.stundenerfassung_zusammenfassung);
			Context instance = getApplicationContext();
			Bundle extras = getIntent().getExtras();
			// getInt yields 0 when "ID" is absent, which puts the screen on the live-entry path.
			final Integer id = extras.getInt("ID");

			TextView prevButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
			prevButton.setOnClickListener(buttonListener);
			
			TextView cancelButton = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);			
			TextView nextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
			
			planung = getIntent().getExtras().getBoolean("Planung");

			// ID 0 outside planning is a live entry: next and cancel keep their normal actions,
			// and a recording is created only if none exists yet, so entered data is kept.
			if (id == 0 && !planung) {
				nextButton.setOnClickListener(buttonListener);
				cancelButton.setOnClickListener(buttonListener);
				if (AppState.recording == null) {
					AppState.recording = new HourRecording(id);
				}

			} else {
				TableRow row = (TableRow) findViewById(R.id.MenuRow);
				row.removeView(nextButton);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					

					public void onClick(View v) {
						finish();
					}
				});
				if (planung) {
					LinearLayout header = (LinearLayout) findViewById(R.id.linearLayoutHeader);
					header.setBackgroundResource(R.drawable.planungheader);
					TextView label = (TextView) findViewById(R.id.label_Zusatzerfassung);
					label.setText(R.string.main_Planung_detail);
				}
				// A positive id replaces the shared recording with that stored record; a planning
				// view with id 0 keeps the current one.
				if (id > 0) {
					AppState.recording = new HourRecording(id, false, planung);
				}
				if (auftrag_id>0) {
					AppState.recording.setOrder(auftrag_id);
					currentOnly = true;
				}

			}
			
			TextView dateLabel = (TextView) findViewById(R.id.label_ZusatzerfassungDatum);
			// By this point AppState.recording has to be set; if it is null, the exception is
			// logged and no tabs are built.
			dateLabel.setText(AppState.recording.formatRecordDate());
			createTabs();

		} catch (Exception e) {
			Log.e("bau-mobil",LOG_TAG + e.getMessage());
			Log.d("bau-mobil",LOG_TAG + e.getStackTrace().toString());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Sums hours on a background thread and compares them on the UI thread; a failed query leaves
	 * 0.0, which the basTime > 0 test treats as nothing to check.
	 */
	class CheckBasHoursTask extends AsyncTask<Integer, Void, Double> {
		@Override
		protected Double doInBackground(Integer... workerId) {
			Double basTime = 0.0;
			try {
				basTime = AppState.getDatabase().sumHoursFor(workerId[0]);
			} catch (Exception e) {
				Log.e("bau-mobil",LOG_TAG + e.getMessage(), e);
			}
			return basTime;
		}

		@Override
		protected void onPostExecute(Double basTime) {
			try {
				if (basTime != null) {
					if (basTime > 0) {
						
						double hours = AppState.recording.getPerformanceHours();
						// The minimum step divided by 60 is the allowed gap, so a step of 15 gives
						// 0.25.
						double tolerance = AppState.getSettings()
								.getMinStep() / 60.0;
						// delta1 keeps only a shortfall and delta2 only an excess, so together the
						// test means the gap exceeds the tolerance. Example with tolerance 0.25:
						// 8.0 against 7.5 gives delta2 0.5 and shows the dialog, while 7.9 against
						// 8.0 gives delta1 -0.1 and shows nothing.
						double delta1 = Math.min(hours - basTime, 0);
						double delta2 = Math.max(hours - basTime, 0);
						if ((delta1 < -1 * tolerance)
								|| (delta2 > tolerance)) {
							AppUtils.showResourceDialog(ErfassungZusammenfassung.this, R.string.Dialog_Check_LV_BAS, AppUtils.DialogButtons.OK, null);
						} 
						
					}
				}
			} catch (Exception e) {
				Log.e("bau-mobil",LOG_TAG + " CheckBASStunden onPostExecute:"
						+ e.getMessage(), e);
			}
		}
	}



	/**
	 * Builds the tab specs in doInBackground and adds them to the TabHost in onPostExecute on the
	 * UI thread; the Double result is always null and unused.
	 */
	class SetupTabsTask extends AsyncTask<Intent, Void, Double> {

		TabActivity activity = null;
		TabHost tabHost;
		ArrayList<TabHost.TabSpec> tabSpecs = new ArrayList<TabHost.TabSpec>();

		/**
		 * The TabHost is fetched here on the creating thread and then shared by both phases of the
		 * task.
		 */
		public SetupTabsTask(TabActivity activity) {
			this.activity = activity;
			tabHost = activity.getTabHost();

		}

		private TabHost.TabSpec createTabSpec(String identifier, Intent intent,
				String label, Drawable icon) {
			View layout = createTabIndicator(tabHost.getContext(), label, icon);
			TabHost.TabSpec spec = tabHost.newTabSpec(identifier)
					.setIndicator(layout).setContent(intent);
			return spec;
		}

		@Override
		protected Double doInBackground(Intent... intents) {

			Resources r = getResources();

			try {

				// Position i fixes the tab kind, id, label and icon; null slots are skipped, so
				// the intents must arrive in the order createTabs uses.
				for (int i = 0; i < intents.length; i++) {
					if (intents[i] != null) {
						switch (i) {
						case 0:
							tabSpecs.add(createTabSpec("tab_mitarbeiter",
									intents[i], r
											.getString(R.string.tab_MitarbeiterZusammenfassung),
									r.getDrawable(R.drawable.kolonne)));
							break;
						case 1:
							tabSpecs.add(createTabSpec("tab_Fahrer",
									intents[i], r
											.getString(R.string.tab_FahrerZusammenfassung),
									r.getDrawable(R.drawable.transporter)));
							break;
						case 2:
							tabSpecs.add(createTabSpec("tab_geraete",
									intents[i], r
											.getString(R.string.tab_GeraeteZusammenfassung),
									r.getDrawable(R.drawable.bagger)));
							break;
						}
					}
				}
			} catch (Exception e) {
				Log.e("bau-mobil",LOG_TAG + "Set Zusammenfassungs Tabs:" + e.getMessage());
				Log.d("bau-mobil",LOG_TAG + "Set Zusammenfassungs Tabs:" + e.getStackTrace().toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Double unused) {
			try {
				// Tabs are added in the order they were built, so the employee tab comes first.
				for (int i = 0; i < tabSpecs.size(); i++) {
					tabHost.addTab(tabSpecs.get(i));
				}
			} catch (Exception e) {
				Log.e("bau-mobil",LOG_TAG + "Add Tabs:" + e.getMessage());
			}
		}

	}

	
}
