/*
 * Lets the user pick a recording date and a cost center (a building project, a device or a
 * vehicle) before moving on to the next recording screen. The date wheel is filled by
 * WheelDateAdapter2. Turning it either loads an existing HourRecording into AppState.recording and
 * takes over its cost center, or sets the new date on the shared ActivityHelper. The radio group
 * decides which search activity the selection button opens, and the search result comes back
 * through onActivityResult as the new cost center. The Next button or a swipe runs checkErfassung,
 * may ask the user to confirm a day change, and then starts screen 101 with the cost center id and
 * the project's employee ids.
 */
package de.bravonor.zulagenerfassung;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.FahrzeugeSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.WheelDateAdapter2;

import java.util.Date;

import state.AppState;

import kankan.wheel.widget.WheelView;

import app.model.ActivityHelper;
import app.model.SwipeActivity;

import app.model2.HourRecording;
import app.model2.WorkType;
import app.model2.TimesheetRecord;
import app.model2.CostCenter;
import app.model2.StationInfo;
import app.model2.GeContent;
import app.model2.Building;

@SuppressWarnings("deprecation")
public class ZulagenVoreinstellungen extends SwipeActivity {

	/**
	 * Simple class name plus a comma, prefixed to every message logged under the "bau-mobil" tag.
	 */
	private static final String logTag = ZulagenVoreinstellungen.class
			.getSimpleName() + ",";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false means no options menu is ever shown for this screen.
		return false;
	}

	private Context context;

	/**
	 * Holds either the restored instance state or a bundle built in onCreate with the keys
	 * KostenstelleID, SW, StundenArt and Datum.
	 */
	private Bundle savedState;

	/**
	 * Current selection of cost center, work type, date and type. It is shared by showErfassung,
	 * checkErfassung, the wheel listener, onActivityResult and onSaveInstanceState.
	 */
	private ActivityHelper erfassung = null;

	private LinearLayout geraetFahrzeugLayout = null;

	private RadioGroup radioGroup = null;

	private TextView ortView = null;

	private TextView detailView = null;

	private TextView kostenstelleView = null;

	private TextView nextButton = null;

	private Button selectionButton = null;

	private RadioButton bauvorhabenRadio = null;

	/**
	 * Set to true while the date wheel scrolls; in this class it is written only by
	 * scrollListener.
	 */
	private boolean scrolling = false;

	private WheelView datumWheel = null;
	private WheelDateAdapter2 datumAdapter = null;

	/**
	 * Uses request code 2, which onActivityResult resolves to a Building.
	 */
	final View.OnClickListener bauvorhabenClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				Intent myIntent = new Intent(view.getContext(),
						BauvorhabenSearch.class);
				startActivityForResult(myIntent, 2);
			}

			catch (Exception x) {

				Log.e("bau-mobil", logTag + " Bauvorhaben click:" + x);

			}

		}
	};

	/**
	 * Uses request code 3, which onActivityResult resolves to a device; the SELECTEDGERAET extra
	 * is put with a null list.
	 */
	final View.OnClickListener geraetClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {

				Intent myIntent = new Intent(view.getContext(),
						Editselected_Geraete.class);
				myIntent.putIntegerArrayListExtra("SELECTEDGERAET", null);
				startActivityForResult(myIntent, 3);
			}

			catch (Exception x) {

				Log.e("bau-mobil", logTag + " GeraetSelectClick:" + x);

			}
		}
	};

	/**
	 * Uses request code 4, which onActivityResult resolves to a vehicle.
	 */
	final View.OnClickListener fahrzeugClickListener = new View.OnClickListener() {
		public void onClick(View view) {

			try {
				Intent myIntent = new Intent(view.getContext(),
						FahrzeugeSearch.class);

				myIntent.putIntegerArrayListExtra("SELECTEDGERAET", null);
				startActivityForResult(myIntent, 4);
			} catch (Exception x) {
				Log.e("bau-mobil", logTag + " FahrzeugeSelectClick:" + x);
			}

		}
	};

	/**
	 * Once the day-change warning is accepted, this stays true for the life of the activity, so
	 * the warning does not appear again.
	 */
	boolean dayChangeConfirmed = false;

	final View.OnClickListener menuClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			final int iId = view.getId();

			// Both menu buttons give a short vibration before acting.
			AppUtils.vibrate2(view.getContext());

			if (iId == R.id.MENU_CANCEL_BUTTON) {

				confirmExit();
			}

			if (iId == R.id.MENU_NEXT_BUTTON) {
				showNextErfassungScreen();

			}
		}
	};

	/**
	 * Rebinds the selection button to the search that matches the checked radio. It then shows
	 * either the chosen cost center's name and details or the generic label for that kind.
	 */
	private void showErfassung() {
		try {
			String label = "";

			if (selectionButton != null) {
				selectionButton.setOnClickListener(null);

				selectionButton.setOnClickListener(null);

				// If no radio is checked, the id is -1, so the label stays empty and no listener
				// is attached.
				int i = radioGroup.getCheckedRadioButtonId();

				if (i == R.id.radio_Fahrzeug) {
					label = getResources().getString(
							R.string.btn_Fahrzeug_txt);
					selectionButton.setOnClickListener(fahrzeugClickListener);
				} else if (i == R.id.radio_Geraet) {
					label = getResources().getString(R.string.btn_Geraet_txt);
					selectionButton.setOnClickListener(geraetClickListener);

				} else if (i == R.id.radio_Bauvorhaben) {
					label = getResources().getString(
							R.string.btn_Bauvorhaben_txt);
					selectionButton.setOnClickListener(bauvorhabenClickListener);

				}

				if (erfassung.getCostCenter().present) {
					nextButton.setVisibility(View.VISIBLE);

					selectionButton.setText(erfassung.getCostCenter().name);
					detailView.setText(erfassung.getCostCenter().getDisplayName());
				} else {
					// INVISIBLE rather than GONE keeps the button's space in the layout, so
					// nothing shifts when a cost center is chosen.
					nextButton.setVisibility(View.INVISIBLE);

					selectionButton.setText(label);
					detailView.setText("");
				}

			}

		} catch (Exception x) {
			Log.e("bau-mobil", logTag + "ShowErfassung:" + x.toString());
		}
	}

	@Override
	public void confirmExit() {

		// Yes finishes the activity with the slide-right animation; No only closes the dialog.
		AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd,
				AppUtils.DialogButtons.YESNO,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						switch (which) {
						case Dialog.BUTTON_POSITIVE:

							finish();

							overridePendingTransition(R.anim.slide_right_in,
									R.anim.slide_right_out);

							break;
						case Dialog.BUTTON_NEGATIVE:
							break;
						}

					}

				});

	}

	/**
	 * checkErfassung runs first and replaces AppState.recording, so the entry count below refers
	 * to the recording it has just built for the selected date.
	 */
	private void showNextErfassungScreen() {
		try {

			if (checkErfassung()) {

				/*
				 * Warnung bei Datumsänderung, wenn bereits Datensätze erfasst
				 * sind
				 */
				if (!dayChangeConfirmed && AppState.recording.getEntries().size() > 0) {

					// The dialog does not block the caller. Yes sets dayChangeConfirmed and calls
					// this method again, which runs checkErfassung a second time and now skips the
					// warning. The return below keeps the next screen from starting while the
					// dialog is still open.
					AppUtils.showResourceDialog(this, R.string.Dialog_changeday,
							AppUtils.DialogButtons.YESNO,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									switch (which) {
									case Dialog.BUTTON_POSITIVE:

										dayChangeConfirmed = true;
										showNextErfassungScreen();

										break;
									case Dialog.BUTTON_NEGATIVE:

										break;
									}

								}

							});
					return;

				}

				erfassung.setType(7);
				Intent intent = AppUtils.buildScreenIntent(getAppContext(), 101,
						0);

				// The next screen receives the cost center id under ZULAGENERFASSUNG and, under
				// IDs, the employee ids the recording holds for that project.
				intent.putExtra("ZULAGENERFASSUNG", erfassung.getCostCenter().getId());
				intent.putIntegerArrayListExtra("IDs", AppState.recording
						.getEmployeeIdsForProject(erfassung.getCostCenter().getId(), true));

				// FLAG_ACTIVITY_CLEAR_TOP removes any activities above the target if it is already
				// in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);

			}
		} catch (Exception x) {
			Log.e("bau-mobil", logTag + " ShowNextErfassungScreen:" + x);
		}
	}

	/**
	 * Returns false and shows a toast if locked records exist for the wheel entry and cost center;
	 * that early return leaves AppState.recording untouched. With no cost center chosen it also
	 * returns false, but the recording is still replaced. Any exception yields false.
	 */
	private boolean checkErfassung() {
		boolean b = true;
		try {
			TimesheetRecord TE = getWheelValues(datumWheel);

			// A missing cost center gives 0 here, so the lock check is skipped and the test below
			// reports the missing selection.
			int iCheckWorklogId = erfassung.getCostCenter() == null ? 0
					: AppState.getDatabase().countLockedRecords(TE.getId(),
							erfassung.getCostCenter().getId());

			if (iCheckWorklogId > 0) {
				AppUtils.showToast(context,
						R.string.Dialog_NoUpdateOnRecordedData);
				return false;
			}

			if (erfassung.getCostCenter() == null || erfassung.getCostCenter().getId() <= 0) {
				b = false;

				AppUtils.showToast(context, R.string.label_GeraetoderFahrzeug_waehlen);
			}

			// A positive id means the wheel entry is an existing timesheet record, which is loaded
			// by id; otherwise a new recording is built from the current selection.
			if (TE.getId() > 0) {

				AppState.recording = new HourRecording(TE.getId());

			} else {
				AppState.recording = new HourRecording(erfassung);
			}

		} catch (Exception x) {

			Log.e("bau-mobil", logTag + "checkErfassung:" + x.toString());
			b = false;
		}

		return b;

	}

		/**
		 * Maps the wheel's current index to the adapter entry. On an exception it logs and returns
		 * null.
		 */
		private TimesheetRecord getWheelValues(WheelView wv) {
			TimesheetRecord te = null;
			try {
	
				int iIndex = wv.getCurrentItem();
				te = datumAdapter.getEntry(iIndex);
	
			} catch (Exception x) {
				Log.e("bau-mobil", logTag + " getWheelValues " + x.getMessage());
			}
	
			return te;
		}

	@Override
	public void onBackPressed() {
		AppUtils.vibrate2(getAppContext());
		confirmExit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public boolean isChangingConfigurations() {
		Log.i("bau-mobil", logTag + " isChangingConfigurations");
		return super.isChangingConfigurations();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		savedState = savedInstanceState;

		Log.d("bau-mobil", logTag + " use savedInstanceState");

		try {

			// Restoring looks up the work type by its StundenArt code and the cost center by
			// KostenstelleID. Datum falls back to the current time when the key is absent.
			if (savedState != null
					&& savedState.getString("StundenArt").length() > 0) {
				WorkType stundenart = AppState.getDatabase().getWorkType(
						savedState.getString("StundenArt"));

				CostCenter kst = AppState.getDatabase().getCostCenter(
						savedState.getInt("KostenstelleID"), "???");

				erfassung = new ActivityHelper(AppState.getSettings().getEmployeeId(),
						kst,

						stundenart.key,
						savedState.getInt("SW"),
						new Date(savedState.getLong("Datum", (new Date())
								.getTime())),
						7);
			} else {

				// A new bundle is filled from the fresh helper, so savedState holds all four keys
				// either way.
				savedState = new Bundle();

				erfassung = new ActivityHelper(AppState.getSettings().getEmployeeId(), 7, new Date());
				savedState.putInt("KostenstelleID", erfassung.getCostCenter().getId());
				savedState.putInt("SW", erfassung.getSw());
				savedState.putString("StundenArt", erfassung.getWorkTypeCode());
				savedState
						.putLong("Datum", new Long(erfassung.getDate().getTime()));
			}

		} catch (Exception x) {

			Log.e("bau-mobil", logTag + x.getMessage());
			Log.e("bau-mobil", logTag + x.getStackTrace().toString());
			Log.d("bau-mobil", logTag + " use savedInstanceState");
			savedState = new Bundle();

			// When restoring fails, the helper is built from the employee id alone, without the
			// type 7 and date used above.
			erfassung = new ActivityHelper(AppState.getSettings().getEmployeeId());
			savedState.putInt("KostenstelleID", erfassung.getCostCenter().getId());
			savedState.putInt("SW", erfassung.getSw());
			savedState.putString("StundenArt", erfassung.getWorkTypeCode());
			savedState
					.putLong("Datum", new Long(erfassung.getDate().getTime()));

		}

		setContentView(R.layout.zulagenerfassung_voreinstellungen);

		try {

			geraetFahrzeugLayout = (LinearLayout) findViewById(R.id.GeraetFahrtzeugLayout);

			bauvorhabenRadio = (RadioButton) findViewById(R.id.radio_Bauvorhaben);

			TextView v = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
			v.setOnClickListener(menuClickListener);

			nextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
			nextButton.setOnClickListener(menuClickListener);

			context = getAppContext();

			datumWheel = (WheelView) findViewById(R.id.wheel_Datum);
			datumWheel.setLongClickable(true);
			datumAdapter = new WheelDateAdapter2(9, getAppContext());
			datumWheel.setViewAdapter(datumAdapter);
			datumWheel.addScrollingListener(scrollListener);
			datumWheel.addChangingListener(wheelChangeListener);

			selectionButton = (Button) findViewById(R.id.Button_Voreinstellungen_GeraetFahrzeug);
			// The vehicle search is the initial handler until showErfassung rebinds the button at
			// the end of onCreate.
			selectionButton.setOnClickListener(fahrzeugClickListener);

			kostenstelleView = (TextView) findViewById(R.id.txtKostenstelle);

			detailView = (TextView) findViewById(R.id.txtKostenstelle_Fahrzeug_Geraet);

			ortView = (TextView) findViewById(R.id.txtOrt);

			radioGroup = (RadioGroup) findViewById(R.id.radioGroupGF);

			radioGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {

							try {
								selectionButton.setOnClickListener(null);

								String label = "";

								int i = checkedId;
								if (i == R.id.radio_Fahrzeug) {
									label = getResources().getString(
											R.string.btn_Fahrzeug_txt);
									selectionButton
											.setOnClickListener(fahrzeugClickListener);

								} else if (i == R.id.radio_Geraet) {
									label = getResources().getString(
											R.string.btn_Geraet_txt);
									selectionButton
											.setOnClickListener(geraetClickListener);

								} else if (i == R.id.radio_Bauvorhaben) {
									label = getResources()
											.getString(
													R.string.btn_Bauvorhaben_txt);
									selectionButton
											.setOnClickListener(bauvorhabenClickListener);

								}


								// Switching kinds drops the current cost center, so a selection of
								// one kind is never shown under another.
								erfassung.setCostCenter(null);

								selectionButton.setText(label);
								detailView.setText("");

							} catch (Exception x) {


								Log.e("bau-mobil", logTag + x.getMessage());
								Log.d("bau-mobil", logTag + x.getStackTrace().toString());

							}

						}
					});

			// If the date falls outside the adapter's range (position not below getCount), the
			// wheel stays on its default item.
			int datediff = datumAdapter.findPosition(erfassung.getDate());

			if (datediff < datumAdapter.getCount()) {
				datumWheel.setCurrentItem(datediff);
			}

		} catch (Exception x) {

			Log.e("bau-mobil", logTag + x.getMessage());
		}

		// Runs after all views are bound, so labels and listeners match the initial radio state.
		showErfassung();
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {

		return super.onCreateView(parent, name, context, attrs);
	}

	// BACK asks for confirmation before leaving, MENU is swallowed.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A repeat count of 0 limits the dialog to the first event of a held BACK key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			confirmExit();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** android memory handler. Is called if apps memory gets low. */

	@Override
	public void onLowMemory() {
		Log.i("bau-mobil", logTag + " onLowMemory");
		/**
		 * call super method
		 */

		super.onLowMemory();
	} /* end onLowMemory */

	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Reset the date wheel to the recording date
		case 0:

			try {
				datumWheel.setCurrentItem(datumAdapter
						.findPosition(AppState.recording.getRecordDateMidnight()));
			} catch (Exception x) {

				Log.e("bau-mobil", logTag + " onPrepareDialog" + x.getMessage());
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onRestart() {
		Log.i("bau-mobil", logTag + " onRestart");

		super.onRestart();
	}

	/**
	 * Only KostenstelleID, SW and StundenArt are written here; with no Datum stored, a restored
	 * onCreate uses the current time.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		try {
			if (erfassung != null) {
				savedInstanceState.putInt("KostenstelleID", erfassung.getCostCenter()
						.getId());
				savedInstanceState.putInt("SW", erfassung.getSw());
				
				savedInstanceState.putString("StundenArt", erfassung.getWorkTypeCode());
			}

		} catch (Exception x) {
			Log.e("bau-mobil", logTag + " Ex:" + x.getMessage());
			Log.e("bau-mobil", logTag + " Ex:" + x.getStackTrace());
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	protected void onStop() {

		super.onStop();

	}

	/**
	 * Results that are not RESULT_OK are ignored. Each request code loads the entity for the
	 * returned ID and sets it as the cost center.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);

		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				case 2:
					Integer bId = returnIntent.getExtras().getInt("ID");
					Building r = AppState.getDatabase().getBuilding(bId);
					erfassung.setCostCenter(r);
					showErfassung();
					break;
				case 3:
					Integer gId = returnIntent.getExtras().getInt("ID");
					GeContent ge = AppState.getDatabase().getDevice(gId);
					erfassung.setCostCenter(ge);
					showErfassung();
					break;
				case 4:
					Integer fId = returnIntent.getExtras().getInt("ID");
					StationInfo fz = AppState.getDatabase().getVehicle(fId);
					erfassung.setCostCenter(fz);
					showErfassung();
					break;
				}

				// This also runs for an OK result with an unknown request code, using whatever
				// cost center is current.
				nextButton.setEnabled(erfassung.getCostCenter().present);
			}

			catch (Exception e) {
				Log.e("bau-mobil", logTag + " Exception on DialogResult:" + e.getMessage() +"/"+String.valueOf(requestCode));
			}
		}

	}

	/*
	 * Swipe action and listeners for the date wheel's scrolling and changing
	 */

	@Override
	public void onSelect(int position) {

		// Swipe position 2 takes the same path as the Next button; other positions do nothing.
		if (position == 2) {
			showNextErfassungScreen();
		}

		return;
	}

	WheelScrollListener scrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			scrolling = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			scrolling = false;
			TimesheetRecord TE = getWheelValues(wheel);

			if (TE.getId() > 0) {
				TE.getLabel();
			}
		}
	};

	/**
	 * Fires on every wheel change. An entry with a positive id loads that recording into AppState
	 * and takes the cost center of its entry context. Kinds BA, FA and GE check the Bauvorhaben,
	 * Fahrzeug and Geraet radios, and any other kind leaves the radios as they are.
	 */
	OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			TimesheetRecord TE = getWheelValues(wheel);

			if (geraetFahrzeugLayout != null) {
				geraetFahrzeugLayout.setVisibility(View.VISIBLE);
			}
			if (TE.getId() > 0) {

				HourRecording activeSW = new HourRecording(TE.getId());

				AppState.recording = activeSW;
				CostCenter kst = AppState.recording.buildEntryContext().getCostCenter();

				switch (kst.kind) {
				case "BA":
					((RadioButton) radioGroup
							.findViewById(R.id.radio_Bauvorhaben)).setChecked(true);
					break;
				case "FA":
					((RadioButton) radioGroup.findViewById(R.id.radio_Fahrzeug))
							.setChecked(true);

					break;
				case "GE":
					((RadioButton) radioGroup.findViewById(R.id.radio_Geraet))
							.setChecked(true);

					break;
				}

				// This must follow setChecked, because switching radios runs the group listener,
				// which clears the cost center.
				erfassung.setCostCenter(kst);

				showErfassung();
			} else {
				// A new date keeps the current cost center. If the matching radio is already
				// checked nothing fires; if another radio was checked, switching runs the group
				// listener, which clears the cost center.
				erfassung.setDate(TE.getStartDate());

				// A null cost center maps to "", which matches no case.
				switch (erfassung.getCostCenter() == null ? "" : erfassung.getCostCenter().kind) {
				case "BA":
					((RadioButton) radioGroup
							.findViewById(R.id.radio_Bauvorhaben)).setChecked(true);
					break;
				case "FA":
					((RadioButton) radioGroup.findViewById(R.id.radio_Fahrzeug))
							.setChecked(true);

					break;
				case "GE":
					((RadioButton) radioGroup.findViewById(R.id.radio_Geraet))
							.setChecked(true);

					break;
				}

				showErfassung();

			}

			// Next is enabled only while a present cost center is selected.
			nextButton.setEnabled(erfassung.getCostCenter() != null && erfassung.getCostCenter().present);

		}
	};

}
