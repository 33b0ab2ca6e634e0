/*
 * Lists the entries returned by queryAbgangDevices for the current employee and lets the user
 * close several checked entries at once or open a single entry on screen 620. loadList builds the
 * cursor adapter and registers the activity as its click and long-click listener. An item callback
 * stores selectedPosition and calls onNextClicked, which also serves the next button. Checked ids
 * in the adapter take priority over the single position. A launch extra "ID" of -999 switches to
 * isMeldungMode, and cancel jumps to screen 400.
 */
package de.bravonor.geraeteerfassung;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.DeviceCursorAdapter;
import app.data.DeviceReportSaver;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.SwipeBaseActivity;
import app.model2.GeraeteMeldung;
import state.AppState;

import java.util.Date;

public class GeraeteAbgang extends SwipeBaseActivity implements
		ResultCallback, SelectionListener {

	private static final String LOG_TAG = GeraeteAbgang.class.getSimpleName() + ",";
	DeviceCursorAdapter adapter = null;
	/**
	 * Stays -1 until an item callback or onResult sets it, and onNextClicked ignores negative
	 * values.
	 */
	private int selectedPosition = -1;
	private Context context = null;
	/**
	 * Only loadList sets this to true, and nothing sets it back for the life of the activity, so
	 * it affects every later reload and intent.
	 */
	private boolean isMeldungMode = false;
	/**
	 * Shared by the next and cancel views; it vibrates before dispatching, and any exception is
	 * only logged so a click never crashes the screen.
	 */
	final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				final int id = v.getId();
				AppUtils.vibrate2(v.getContext());
				switch (id) {
					case R.id.MENU_NEXT_BUTTON:
						onNextClicked();
						break;
					case R.id.MENU_CANCEL_BUTTON:
						onCancelClicked();
						break;
				}
			} catch (Exception e) {
				Log.e("bau-mobil", LOG_TAG + e.getMessage());
			}

		}
	};

	/**
	 * Runs from onCreate and again after saving, each time replacing the adapter with one built on
	 * a freshly queried cursor.
	 */
	private void loadList() {
		/* Cursor Laden */
		Cursor c = AppState.getDatabase().queryAbgangDevices(
				AppState.getSettings().getEmployeeId());
		/* ListView Adapter mit Cursor verbinden */
		int[] to = new int[] { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer };
		String[] from = new String[] { "GeraeteBezeichnung", "GeraeteID" };
		int layoutmode = AppState.getSettings().isSortGeraetByNumber() ? R.layout.geraeteerfassung_item
				: R.layout.geraeteerfassung_bezeichnungfirst_item;
		// Needs the launching intent to carry extras; Bundle.getInt returns 0 when "ID" is absent,
		// which leaves isMeldungMode unchanged.
		Integer id = getIntent().getExtras().getInt("ID");
		if (id == -999) {
			isMeldungMode = true;

			TextView label = (TextView) findViewById(R.id.label_GeraeteAbgang);
			if (label != null)
				label.setText(R.string.main_Geraeteerfassung_title);
		}

		// The last argument is the negation of the mode, so in Meldung mode the adapter receives
		// false.
		adapter = new DeviceCursorAdapter(getApplicationContext(), layoutmode,
				c, from, to, !isMeldungMode);

		getListView().setAdapter(adapter);
		adapter.addClickListener(this);
		adapter.addLongClickListener(this);
	}

	private void onNextClicked() {
		try {
			// When at least one id is checked, the confirmation dialog handles them all and
			// selectedPosition is not used.
			if (adapter.getSelectedIds().length > 0) {
				AppUtils.showResourceDialog(GeraeteAbgang.this,
						R.string.DialogSetAbgang,
						AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								try {
									DeviceReportSaver dsr = new DeviceReportSaver();
									// Each checked id is looked up again, ids without a record are
									// skipped, and every found record gets the current time as
									// endDate before being saved with 0.
									for (int i = 0; i < adapter.getSelectedIds().length; i++) {
										final GeraeteMeldung gm = AppState
												.getDatabase().getGeraeteMeldung(
														adapter.getSelectedIds()[i]);
										if (gm != null) {
											gm.endDate = new Date();
											dsr.saveDeviceReport(gm, 0);
										}
									}
									// Reloading after the loop rebuilds the adapter from a new
									// query.
									loadList();
								} catch (Exception e) {
									Log.e("bau-mobil", LOG_TAG + " " + e.getLocalizedMessage());
								}
							}
						});
			} else {
				if (selectedPosition >= 0) {
					Cursor row = (Cursor) adapter.getItem(selectedPosition);
					if (row != null) {
						final GeraeteMeldung gm = AppState.getDatabase().getGeraeteMeldung(
								row.getInt(row.getColumnIndex("_id")));
						if (gm != null) {
							// Only entries whose type is below 4 open the follow-up screen; other
							// types do nothing.
							if (gm.type < 4) {

								Intent intent = AppUtils.buildScreenIntent(context, 620, gm.id);
								// Zusatzinfos, damit wir die Vorbelegung vornehmen
								// können:
								if (gm.getModus() > 0) {
									if (intent != null)
										intent.putExtra("MODUS", 2 + gm.getModus());
								} else {
									if (intent != null)
										intent.putExtra("MODUS", 0);
								}
								if (isMeldungMode)
									intent.putExtra("MELDUNG", 1);

								startActivity(intent);
								this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("bau-mobil", LOG_TAG + e.getMessage());
		}

	}

	private void returnToMain() {
		int nextControlId = 400;
		Intent intent = AppUtils.buildScreenIntent(context, nextControlId, 0);
		// CLEAR_TOP with NEW_TASK finishes activities above an existing instance of the target
		// instead of stacking a new copy.
		intent
				.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.overridePendingTransition(R.anim.grow_fade_in_center,
				R.anim.fade_out);
	}

	public void onCancelClicked() {
		try {
			this.returnToMain();
		} catch (Exception e) {
			Log.e("bau-mobil", LOG_TAG + "Cancelerfassung:" + e.getMessage());
		}

	}

	/**
	 * Called by the adapter on click and long click; it runs the same path as the next button, so
	 * a tap opens the entry directly when nothing is checked.
	 */
	@Override
	public void onItemSelected(Integer k, boolean c, Object o) {
		selectedPosition = k;
		onNextClicked();
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

    protected void onCreate(Bundle savedBundle) {
    	super.onCreate(savedBundle);
        try {
	        setContentView(R.layout.geraeterfassung_abgangsmeldung);
	        context = getApplicationContext();
	        context = this.getApplicationContext();
	        TextView c = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
	        c.setOnClickListener(buttonClickListener);
	        TextView n = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
	        n.setOnClickListener(buttonClickListener);
	        getListView().setChoiceMode((ListView.CHOICE_MODE_SINGLE));

	        getListView().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
					}
	
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	        loadList();
        }catch(Exception e){
        	Log.e("bau-mobil", LOG_TAG +" " +"onCreate:" + e.toString());
        }
    }

	/**
	 * The selection must be an Integer, because it is cast straight to the position.
	 */
	@Override
	public void onResult(Object selection) {
		this.selectedPosition = (Integer)selection;
	}

	
}
