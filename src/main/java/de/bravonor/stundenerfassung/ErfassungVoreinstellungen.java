/*
 * Screen where the user presets an hour recording (date, work type, and a building, device or
 * vehicle) before moving on to the next recording screen. The settings flag isKepErfassung picks
 * one of two modes. In one, a date wheel in the layout lists entries. In the other, buttons open
 * search screens and a date dialog. Two pieces of state are shared. AppState.recording holds the
 * current HourRecording, and preset, an ActivityHelper, holds the default cost center, work type
 * code, sw value and date. onCreate builds both, picks the layout and calls showErfassung to
 * mirror the recording into the views. Search results come back through onActivityResult by
 * request code; each updates the recording and the preset, then redraws. The next button runs
 * checkErfassung, may ask about the day, saves the preset and starts screen 101.
 */
package de.bravonor.stundenerfassung;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.FahrzeugeSearch;
import de.bravonor.search.StundenartenSearch;

import kankan.wheel.widget.WheelScrollListener;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;

import app.adapter.BaseCursorAdapter;
import app.adapter.WheelDateAdapter2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import state.AppState;

import kankan.wheel.widget.WheelView;

import app.model.ActivityHelper;
import app.model.InfoFragment;
import app.model.LayoutHelper;
import app.model.ResultCallback;
import app.model.SwipeActivity;

import app.model2.Employee;
import app.model2.HourRecording;
import app.model2.WorkType;
import app.model2.Building;
import app.model2.CostCenter;
import app.model2.TimesheetRecord;
import app.model2.CodeEntry;
import app.model2.StationInfo;
import app.model2.GeContent;

import app.barcode.ReasonDialog;

/**
 * Besides the activity lifecycle, the class acts as a dialog click and result callback. Of those
 * callbacks, only onSelect with dialog id 2 does anything: it continues to the next screen.
 */
public class ErfassungVoreinstellungen extends SwipeActivity implements DialogInterface.OnClickListener, ResultCallback {

	/**
	 * Prefix for every log line of this class: the simple class name followed by a comma.
	 */
	private static final String logTag = ErfassungVoreinstellungen.class.getSimpleName() + ",";
	/**
	 * This button and the views below it are looked up only in the non-KEP layout. A non-null
	 * transferDateButton is what onCreate uses to tell that layout apart.
	 */
	private Button transferDateButton;
	private Button stundenartButton;
	private Button bauvorhabenButton;
	private Button geraetFahrzeugButton;
	private TextView kostenstelleText;
	private TextView geraetFahrzeugText;
	private TextView ortText;
	private Context context;

	/**
	 * Mirrors the keys KostenstelleID, SW and StundenArt that onSaveInstanceState writes and
	 * onCreate reads back.
	 */
	private Bundle stateBundle;
	/**
	 * Default values carried across recordings. Several places replace it: onCreate,
	 * handleMainValues in KEP mode, and buildEntryContext just before leaving. It is persisted
	 * with save() only on the way to the next screen.
	 */
	private ActivityHelper preset = null;

	private RelativeLayout bauvorhabenLayout = null;
	private LinearLayout geraetFahrzeugLayout = null;
	private RadioGroup radioGroup = null;
	private TextView nextButtonText = null;
	/**
	 * True between the start and end of a wheel scroll, as set by wheelScrollListener.
	 */
	private boolean scrolling = false;
	/**
	 * In KEP mode both fields come from the layout, with WheelDateAdapter2(1, ...). In the other
	 * mode onCreateDialog replaces them each time the date dialog is built.
	 */
	private WheelView dateWheel = null;
	private WheelDateAdapter2 dateAdapter = null;
	/**
	 * Once true, showNextErfassungScreen no longer asks whether to change the day for a recording
	 * that already has entries. It is set by a YES answer, by importing a planning, and by picking
	 * a planned KEP entry.
	 */
	boolean confirmedDayChange = false;

	private ImageButton bauvorhabenInfoButton = null;
	private ImageButton auftraegeButton = null;
	private RadioButton fahrzeugRadio = null;


    /**
     * Turns the TimesheetRecord picked on a date wheel into AppState.recording. In KEP mode it
     * also refreshes the preset and the building list. In the other mode it redraws the screen.
     * Every exception, including a null value, ends in the outer catch with only a log entry.
     */
    private void handleMainValues(TimesheetRecord value) {
		try {
			if (AppState.getSettings().isKepErfassung()) {
				// KEP mode starts from a fresh preset for the current employee, so values from a
				// previously picked day do not carry over.
				preset = new ActivityHelper(AppState.getSettings().getEmployeeId());
				// A positive total duration with id 0 is treated as a planned day that has no
				// stored recording yet. The recording is built from the planning, and the day
				// change counts as already confirmed.
				if (value.getTotalDuration() > 0 && value.getId() == 0) {
					AppState.recording = new HourRecording(value.getTotalDuration(),
							true, true);
					AppState.recording.planningToRecording(this);
					confirmedDayChange = true;
				} else {
					try {
						AppState.recording = null;
						AppState.recording = new HourRecording(value.getId());
					} catch (Exception ex) {
						Log.e("bau-mobil", logTag + "HandleMainValues:" + ex.getMessage());
					}
					AppState.recording.getWorkerId();
					// a recording of another employee is replaced by a fresh one for the current employee
					if (AppState.recording.getEmployeeCountValue() !=
							AppState.getSettings().getEmployeeId()) {
						AppState.recording = new HourRecording(value.getStartDate(),
								AppState.getSettings().getEmployeeId());
						AppState.recording.applyPreset(preset);
						return;
					}
				}
				// Restricts the building list to the ids that a planning-based HourRecording
				// reports through getEmployeeIdsInUse.
				if (value.getTotalDuration() > 0) {
					loadBauvorhabenList(new HourRecording(value.getTotalDuration(), true,
							true).getEmployeeIdsInUse());
				}
				// Takes the first cost center for which findHeaderForProject returns a work type,
				// and stores both in the preset. Example: with targets 5 and 9, where only 9 has a
				// header, the preset gets center 9 and that type's key. An empty list leaves the
				// preset unchanged.
				ArrayList<? extends CostCenter> costCenters = AppState.recording.getTargetsByFilter(HourRecording.ResourceFilter.ALL, null);
				if (costCenters.size() > 0) {
					for (CostCenter costCenter : costCenters) {
						WorkType type = AppState.recording.findHeaderForProject(costCenter.getId(), false);
						if (type != null) {
							preset.setCostCenter(costCenter);
							preset.setWorkTypeCode(type.key);
							break;
						}
					}
				}
			} else {
				try {
					// Id 0 means no entry is stored for that day, so a new recording is built for
					// its start date.
					if (value.getId() == 0) {
						Date selectDate = value.getStartDate();
						AppState.recording = new HourRecording(selectDate,
								AppState.getSettings(), preset);
						// The date is also stored in the preset, so showErfassung can fall back to
						// it when looking up a planning id.
						preset.setDate(selectDate);
					} else {
						AppState.recording = new HourRecording(value.getId());
						// The level is copied into the worker id. A non-zero worker id makes
						// showErfassung show the generic date label instead of the formatted date.
						AppState.recording.setWorkerId(value.getLevel());
						checkErfassung();
					}
				} catch (Exception ex) {
					Log.e("bau-mobil", logTag + ex.getMessage());
				}
				showErfassung(AppState.recording);
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + " HandleMainValues:" + ex.getMessage());
		}
	}

	/**
	 * Sets AppState.recording for the preset date. An existing entry with id above 0 is loaded,
	 * and it gets the preset only when it has no work type header yet. Otherwise a new recording
	 * is built for today. Failures are only logged.
	 */
	private void initDefaultErfassung() {
		getIntent();
		try {
			TimesheetRecord value = AppState.getDatabase().getTimeEntryForDate(preset.getDate());
			if (value != null && value.getId() > 0) {
				AppState.recording = new HourRecording(value.getId());
				if (AppState.recording.getProjectHeader() == null) {
					AppState.recording.applyPreset(preset);
				}
			} else {
				Calendar c = Calendar.getInstance();
				// This set overload clears hours, minutes and seconds to midnight of today, and
				// leaves the milliseconds as Calendar.getInstance set them.
				c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				AppState.recording = new HourRecording(c.getTime(), AppState.getSettings(), preset);
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getMessage());
		}
	}

	/**
	 * Fills the building list from a database cursor. The Bezeichnung and _id columns go to the
	 * name and number text views. A layout without the list, or a null cursor, leaves the list
	 * untouched.
	 */
	private void loadBauvorhabenList(ArrayList<Integer> ids) {
		ListView bauvorhabenList = (ListView) findViewById(R.id.BauvorhabenList);
		if (bauvorhabenList != null) {
			Cursor cursor = AppState.getDatabase().getBauvorhabenCursor(ids);
			if (cursor != null) {
				int[] to = {R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer};
				String[] from = {"Bezeichnung", "_id"};
				int listLayout;
				// Sorting by number selects the item layout that shows the number first. Otherwise
				// the name comes first.
				if (AppState.getSettings().isSortByNumber()) {
					listLayout = R.layout.bauvorhaben_item;
				} else {
					listLayout = R.layout.bauvorhaben_bezeichnungfirst_item;
				}
				BaseCursorAdapter wrapper = new BaseCursorAdapter(getApplicationContext(),
						listLayout, cursor, from, to, null, 0);
				bauvorhabenList.setAdapter(wrapper);
			}
		}
	}

	/**
	 * Copies the recording into the buttons and labels and decides which sections are visible. An
	 * exception stops the remaining view updates and is logged, so the screen can be left partly
	 * updated.
	 */
	private void showErfassung(HourRecording record) {
		try {
			if (transferDateButton != null) {
				if (record.getWorkerId() == 0) {
					transferDateButton.setText(record.formatRecordDate());
				} else {
					transferDateButton.setText(R.string.btn_Datum);
				}
			}
			stundenartButton.setText(getResources().getString(R.string.btn_StundenArt_txt));
			geraetFahrzeugLayout.setVisibility(View.GONE);
			int currentId;
			// The planning lookup uses the recording's date, falls back to the preset date, and
			// uses 0 when neither is set.
			if (record.getRecordDateMidnight() != null) {
				currentId = AppState.getDatabase().findPlanningId(record.getRecordDateMidnight(), AppState.getSettings().getEmployeeId());
			} else if (preset.getDate() != null) {
				currentId = AppState.getDatabase().findPlanningId(preset.getDate(), AppState.getSettings().getEmployeeId());
			} else {
				currentId = 0;
			}
			// Example: findPlanningId returns 17 and the recording has planning id 0. The planning
			// button becomes visible and carries tag 17, which confirmErfassungFromPlanung reads.
			if (currentId > 0 && record.getPlanningId() <= 0) {
				auftraegeButton.setVisibility(View.VISIBLE);
				auftraegeButton.setTag(currentId);
			} else if (auftraegeButton != null) {
				auftraegeButton.setVisibility(View.INVISIBLE);
			}
			if (record.getProjectHeader() != null && record.getProjectHeader().key != null) {
				stundenartButton.setText(record.getProjectHeader().name);
				// A reason with code 0 or more is appended in parentheses, for example
				// "Name(Reason)".
				if (record.getWorkArea() != null && record.getWorkArea().text != null && record.getWorkArea().code >= 0) {
					stundenartButton.setText(record.getProjectHeader().name + "(" + record.getWorkArea().text + ")");
				}
				if (record.getSelectionX() != null && record.getSelectionX().getId() > 0) {
					kostenstelleText.setText(getResources().getString(R.string.label_Kostenstelle)
							+ ": " + record.getSelectionX().getDisplayName());
					bauvorhabenButton.setText(record.getSelectionX().name);
					kostenstelleText.setVisibility(View.VISIBLE);
					ortText.setVisibility(View.VISIBLE);
					bauvorhabenInfoButton.setVisibility(View.VISIBLE);
				} else {
					kostenstelleText.setVisibility(View.INVISIBLE);
					ortText.setVisibility(View.INVISIBLE);
					kostenstelleText.setText(
							getResources().getString(R.string.btn_Bauvorhaben));
				}
				// String.matches needs the whole label to match, so only a label of exactly "B"
				// shows the building section.
				if (record.getProjectHeader().label.matches("B")) {
					bauvorhabenLayout.setVisibility(View.VISIBLE);
					bauvorhabenInfoButton.setVisibility(View.VISIBLE);
				} else {
					bauvorhabenLayout.setVisibility(View.GONE);
					// Label "N" hides both the building section and the device/vehicle section.
					// Any other label shows the device/vehicle section.
					if (record.getProjectHeader().label.matches("N")) {
						geraetFahrzeugLayout.setVisibility(View.GONE);
					} else {
						geraetFahrzeugLayout.setVisibility(View.VISIBLE);
						bauvorhabenInfoButton.setVisibility(View.INVISIBLE);
						if (record.getSelectionX().getId() > 0) {
							geraetFahrzeugButton.setText(record.getSelectionX().name);
							geraetFahrzeugText.setText(record.getSelectionX().getDisplayName());
						} else {
							geraetFahrzeugText.setText("");
						}
						// The listener is attached here only once. Later switches between device
						// and vehicle come from the radio group listener.
						if (!geraetFahrzeugButton.hasOnClickListeners()) {
							if (fahrzeugRadio.isChecked()) {
								geraetFahrzeugButton.setOnClickListener(fahrzeugSelectListener);
							} else {
								geraetFahrzeugButton.setOnClickListener(geraetSelectListener);
							}
						}
					}
				}
			}
			// The building name and the city are written again here, regardless of the work type
			// label. A missing city blanks and hides the location text.
			if (record.getSelectionX() != null && record.getSelectionX().getId() > 0) {
				bauvorhabenButton.setText(record.getSelectionX().name);
				if (record.getSelection5() != null && record.getSelection5().city != null) {
					ortText.setText(record.getSelection5().city);
				} else {
					ortText.setText("");
					ortText.setVisibility(View.INVISIBLE);
				}
			} else {
				Log.i("bau-mobil", logTag + " showErfassung Bauvorhaben null!");
				bauvorhabenButton.setText(getResources().getString(R.string.btn_Bauvorhaben));
				ortText.setText("");
				ortText.setVisibility(View.INVISIBLE);
				bauvorhabenInfoButton.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "ShowErfassung:" + ex.toString());
		}
	}

	/**
	 * Moves on only when checkErfassung accepts the recording. If the day change is not confirmed
	 * and the recording already has entries, the user is asked first. Otherwise the preset is
	 * rebuilt from the recording, saved, and screen 101 is started with CLEAR_TOP.
	 */
	private void showNextErfassungScreen() {
		try {
			if (checkErfassung()) {
				if (!confirmedDayChange && AppState.recording.getEntries().size() > 0) {
					AppUtils.showResourceDialog(this, R.string.Dialog_changeday, AppUtils.DialogButtons.YESNO,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// YES sets the flag before calling again, so the second call
									// skips this dialog and goes straight to the screen change.
									if (which == DialogInterface.BUTTON_POSITIVE) {
										confirmedDayChange = true;
										showNextErfassungScreen();
									} else {
										Employee employee = AppState.getDatabase().getEmployee(
												AppState.getSettings().getEmployeeId());
										// The date is captured before the recording is replaced,
										// so the reloaded recording can be set to the same day.
										Date keepDate = AppState.recording.getRecordDateMidnight();
										if (employee != null && employee.id > 0) {
											int recordindex = AppState.getDatabase().findRecordIdForDay(
													keepDate, employee.id);
											try {
												AppState.recording = null;
												AppState.recording = new HourRecording(recordindex);
											} catch (Exception ex) {
												Log.e("bau-mobil", logTag + " ShowNextErfassungScreen (zweiter Erfasser):" + ex);
											}
											// A recording that does not come from a planning is
											// given the current employee, the preset and the kept
											// date.
											if (AppState.recording.getPlanningId() <= 0) {
												AppState.recording.setEmployeeCount(employee.id);
												AppState.recording.applyPreset(preset);
												AppState.recording.setRecordDate(keepDate);
											}
											// Still not planning-based: the user is asked whether
											// to record more on this day. YES calls this method
											// again without setting confirmedDayChange.
											if (AppState.recording.getPlanningId() <= 0) {
												String displayText = MessageFormat.format(
														getString(R.string.Dialog_MoreOnthisDay),
														AppState.recording.formatRecordDate());
												AppUtils.showStyledDialog(ErfassungVoreinstellungen.this, displayText, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														if (which == DialogInterface.BUTTON_POSITIVE) {
															showNextErfassungScreen();
														}
													}
												});
											} else if (AppState.recording.getWorkerId() == 0) {
												String displayText = getString(R.string.Dialog_MoreOnthisDayEdit);
												AppUtils.showStyledDialog(ErfassungVoreinstellungen.this,
														displayText, AppUtils.DialogButtons.OK, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
															}
														});
											}
										}
									}
								}
							}
					);
				} else {
					// The preset is rebuilt from the recording's current values before saving, so
					// the next screen and later sessions start from what was chosen here.
					preset = AppState.recording.buildEntryContext();
					preset.save();
					Intent i = AppUtils.buildScreenIntent(getAppContext(), 101, 0);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + " ShowNextErfassungScreen:" + ex);
		}
	}

	// Checks whether the current recording may be edited and is complete enough to continue.
	private boolean checkErfassung() {
		// In KEP mode the wheel value is applied first, which may replace AppState.recording.
		// handleMainValues calls back into this method only in its non-KEP branch, and that branch
		// never re-enters handleMainValues, so the two calls do not loop.
		boolean ret = true;
		try {
			if (AppState.getSettings().isKepErfassung()) {
				handleMainValues(getWheelValues(dateWheel));
			}
			HourRecording activrecord = AppState.recording;
			TimesheetRecord themaster = AppState.getDatabase().getTimeEntryForDate(AppState
					.recording.getRecordDateMidnight());
			// An entry already stored for the day is refused with a toast in two cases: its level
			// is above 0 and its worked minutes equal the current employee id, or it reports
			// itself countable.
			if (themaster != null && themaster.getLevel() > 0 && themaster.getWorkedMinutes() == AppState
					.getSettings().getEmployeeId()) {
				AppUtils.showToast(context, R.string.Dialog_NoUpdateOnRecordedData);
				return false;
			} else if (themaster != null && themaster.isCountable()) {
				AppUtils.showToast(context, R.string.Dialog_NoUpdateOnRecordedData);
				return false;
			}
			// Date.getYear counts from 1900, so the value must exceed 100. An epoch-based default
			// date gives 70 and is refused. A work type key must also be set.
			if (activrecord.getRecordDateMidnight().getYear() > 100 && activrecord.getProjectHeader() != null && activrecord.getProjectHeader().key != null) {
				if (!activrecord.isOrderFlag()) {
					// Labels "B" and "G" need a cost center with id above 0 and otherwise show
					// their own hint. Any other label passes.
					if (activrecord.getProjectHeader().label.matches("B")) {
						if (AppState.recording.buildEntryContext().getCostCenter() != null
								&& AppState.recording.buildEntryContext().getCostCenter().getId() > 0) {
							return ret;
						} else {
							AppUtils.showToast(context, R.string.label_Baustelle_waehlen);
						}
					} else if (activrecord.getProjectHeader().label.matches("G")) {
						if (AppState.recording.buildEntryContext().getCostCenter() != null
								&& AppState.recording.buildEntryContext().getCostCenter().getId() > 0) {
							return ret;
						} else {
							AppUtils.showToast(context, R.string.label_GeraetoderFahrzeug_waehlen);
						}
					} else {
						return ret;
					}
				} else if (activrecord.isOrderFlag() && activrecord.getEntries().size() == 0) {
					AppUtils.showToast(context, R.string.Dialog_NoKEPData);
				} else {
					return ret;
				}
			}
			// Every path that did not return true above ends here as not ready.
			ret = false;
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "checkErfassung:" + ex.toString());
		}
		return ret;
	}

	/**
	 * Returns the adapter entry at the wheel's current position, or null after any exception.
	 */
	private TimesheetRecord getWheelValues(WheelView wheel) {
		TimesheetRecord value = null;
		try {
			value = dateAdapter.getEntry(wheel.getCurrentItem());
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + " getWheelValues " + e.getMessage());
		}
		return value;
	}

	private void showBauVorhabenDialog() {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Any fragment already shown under the tag "dialog" is removed first, so only one info
			// dialog is on screen.
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// The info dialog gets the chosen cost center id and the planning id for the
			// recording's day and employee.
			int dayid = AppState.getDatabase().findPlanningId(
					AppState.recording.getRecordDateMidnight(), AppState.getSettings().getEmployeeId());
			InfoFragment frag = InfoFragment.newInstance(
					AppState.recording.buildEntryContext().getCostCenter().getId(), context, dayid);
			frag.show(ft, "dialog");
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + " showBauVorhabenDialog:" + e.toString());
		}
	}

	private void confirmErfassungFromPlanung() {
		AppUtils.showResourceDialog(this, R.string.Dialog_ErfassungFromPlanung,
				AppUtils.DialogButtons.YESNO,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// The tag is the planning id that showErfassung stored when it made
							// this button visible.
							int xid = (Integer) auftraegeButton.getTag();
							// The recording is rebuilt from the planning, and the day change
							// counts as confirmed, so the next step skips the change-day question.
							AppState.recording = new HourRecording(xid, true, true);
							AppState.recording.planningToRecording(ErfassungVoreinstellungen.this);
							confirmedDayChange = true;
							showNextErfassungScreen();
						}
					}
				}
		);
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
	public void onResult(Object targetObject) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	public void onSelect(int dialogId) {
		// Only dialog id 2 is acted on. It continues to the next screen; other ids are ignored.
		switch (dialogId) {
			case 2:
				showNextErfassungScreen();
				break;
			default:
				break;
		}
	}

	/**
	 * Request codes match the search listeners: 1 for work type, 2 for building, 3 for device, 4
	 * for vehicle. Each reads the picked "ID" extra. Bundle.getInt yields 0 when the key is
	 * absent. After an update the screen is redrawn. Exceptions are logged together with the
	 * request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			switch (requestCode) {
				case 1:
					if (resultCode == Activity.RESULT_OK) {
						Bundle extras = data.getExtras();
						String selectedkey = extras.getString("ID");
						WorkType tt = AppState.getDatabase().getWorkType(selectedkey);
						if (tt != null) {
							// The previous header is kept so its level can be compared with the
							// current selection further down.
							WorkType old = AppState.recording.getProjectHeader();
							preset.setWorkTypeCode(tt.key);
							AppState.recording.setProject(tt);
							if (AppState.recording != null && AppState.recording.getProjectHeader() != null
									&& AppState.recording.getProjectHeader().label.equalsIgnoreCase("N")) {
								if (AppState.recording.getProjectHeader().label.equalsIgnoreCase("N")) {
									AppState.recording.setSelectionJ(AppState.getDatabase().getCostCenter(
											AppState.recording.getProjectHeader().level, "???"));
								} else {
									AppState.recording.setSelectionJ(
											new CostCenter(-1, tt.key, ""));
								}
							}
							// A key equal to "sw", ignoring case, opens a reason dialog.
							// SwGrundListener finishes the update after a reason is picked.
							if (tt.key.toLowerCase().matches("sw")) {
								ReasonDialog f = new ReasonDialog(ErfassungVoreinstellungen.this,
										getResources().getString(R.string.choice_swGrund_txt),
										new SwGrundListener(), tt);
								f.show();
							} else {
								if (tt.label.equals("B") || AppState.recording.getProjectHeader().label.equalsIgnoreCase("N")) {
									if (AppState.recording.getSelectionX() == null ||
											AppState.recording.getSelectionX().kind != "BA" ||
											AppState.recording.getProjectHeader().label.equalsIgnoreCase("N") ||
											(old != null && AppState.recording.getSelectionX().getId() == old.level)) {
										if (AppState.recording.getProjectHeader().label.equalsIgnoreCase("N")) {
											AppState.recording.setSelectionJ(AppState.getDatabase().getCostCenter(
													AppState.recording.getProjectHeader().level, "???"));
											preset.setSw(-1);
										} else {
											AppState.recording.setSelectionJ(
													new CostCenter(-1, tt.key, ""));
										}
									}
								} else {
									// Work types other than "B" and "N" take the cost center given
									// by their own level and label, and the sw value is reset to
									// -1.
									AppState.recording.setSelectionJ(
											AppState.getDatabase().getCostCenter(tt.level, tt.label));
									preset.setSw(-1);
								}
							}
							showErfassung(AppState.recording);
						}
					}
					break;
				case 2:
					if (resultCode == Activity.RESULT_OK) {
						Bundle extras = data.getExtras();
						Integer selectedkey = extras.getInt("ID");
						Building building = AppState.getDatabase().getBuilding(selectedkey);
						// The picked building becomes both the recording's selection and the
						// preset's cost center.
						AppState.recording.setSelection(building);
						preset.setCostCenter(building);
						showErfassung(AppState.recording);
					}
					break;
				case 3:
					if (resultCode == Activity.RESULT_OK) {
						Bundle extras = data.getExtras();
						Integer selectedkey = extras.getInt("ID");
						GeContent requested = AppState.getDatabase().getDevice(selectedkey);
                        // Device and vehicle picks go through their own setters. The preset then
                        // copies whatever getSelectionX returns afterwards.
                        AppState.recording.setSelectionVorl(requested);
						preset.setCostCenter(AppState.recording.getSelectionX());
						showErfassung(AppState.recording);
					}
					break;
				case 4:
					if (resultCode == Activity.RESULT_OK) {
						Bundle extras = data.getExtras();
						Integer selectedkey = extras.getInt("ID");
						StationInfo station = AppState.getDatabase().getVehicle(selectedkey);
						AppState.recording.setSelectionRef(station);
						preset.setCostCenter(AppState.recording.getSelectionX());
						showErfassung(AppState.recording);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + " Exception on DialogResult:" +
					e.getMessage() + "/" + String.valueOf(requestCode));
		}
	}

	@Override
	public void onBackPressed() {
		// A short vibration gives feedback before the exit confirmation.
		AppUtils.vibrate2(getAppContext());
		confirmExit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fresh start: the preset is built for the current employee with today's date, its values
		// are copied into stateBundle, and a recording is set up. Exceptions here are swallowed
		// without logging.
		if (savedInstanceState == null) {
			try {
				stateBundle = new Bundle();
				preset = new ActivityHelper(AppState.getSettings().getEmployeeId());
				preset.setDate(new Date());
				if (preset.getCostCenter() != null) {
					stateBundle.putInt("KostenstelleID", preset.getCostCenter().getId());
				}
				stateBundle.putInt("SW", preset.getSw());
				stateBundle.putString("StundenArt", preset.getWorkTypeCode());
				initDefaultErfassung();
			} catch (Exception e2) {
			}
		} else {
			stateBundle = savedInstanceState;
			Log.d("bau-mobil", logTag + " use savedInstanceState");
			try {
				// On restore, a non-empty saved work type code rebuilds the preset from that type,
				// the saved cost center id and the saved sw value. A missing code makes getString
				// return null, which throws and leads to the fallback in the catch.
				if (stateBundle != null && stateBundle.getString("StundenArt").length() > 0) {
					WorkType worktype = AppState.getDatabase().getWorkType(
							stateBundle.getString("StundenArt"));
					CostCenter costCenter;
					// Work type label "B" stores a building id, so it is looked up as a building.
					// Other labels use the cost center table with the type's label.
					if (worktype.label.equals("B")) {
						costCenter = AppState.getDatabase().getBuilding(
								Integer.valueOf(stateBundle.getInt("KostenstelleID")));
					} else {
						costCenter = AppState.getDatabase().getCostCenter(
								stateBundle.getInt("KostenstelleID"), worktype.label);
					}
					preset = new ActivityHelper(AppState.getSettings().getEmployeeId(), costCenter,
							worktype.key, stateBundle.getInt("SW"));
				} else {
					stateBundle = new Bundle();
					preset = new ActivityHelper(AppState.getSettings().getEmployeeId());
					stateBundle.putInt("KostenstelleID", preset.getCostCenter().getId());
					stateBundle.putInt("SW", preset.getSw());
					stateBundle.putString("StundenArt", preset.getWorkTypeCode());
					initDefaultErfassung();
				}
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + e.getMessage());
				Log.e("bau-mobil", logTag + e.getStackTrace().toString());
				Log.d("bau-mobil", logTag + " use savedInstanceState");
				stateBundle = new Bundle();
				preset = new ActivityHelper(AppState.getSettings().getEmployeeId());
				stateBundle.putInt("KostenstelleID", preset.getCostCenter().getId());
				stateBundle.putInt("SW", preset.getSw());
				stateBundle.putString("StundenArt", preset.getWorkTypeCode());
				initDefaultErfassung();
			}
		}
		// The KEP layout has no date button. That leaves transferDateButton null, and the wheel
		// branch further down is used instead of the button setup.
		if (AppState.getSettings().isKepErfassung()) {
			setContentView(R.layout.stundenerfassung_keperfassung);
		} else {
			setContentView(R.layout.stundenerfassung_voreinstellungen);
			transferDateButton = (Button) findViewById(R.id.Button_Transfer_Datum);
		}
		auftraegeButton = (ImageButton) findViewById(R.id.AuftraegeButton);
		if (auftraegeButton != null) {
			Resources myResources = getResources();
			auftraegeButton.setImageDrawable(myResources.getDrawable(R.drawable.dialog_planung));
			auftraegeButton.setOnClickListener(menuClickListener);
		}
		TextView cancelButton;
		cancelButton = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
		cancelButton.setOnClickListener(menuClickListener);

		nextButtonText = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		nextButtonText.setOnClickListener(menuClickListener);

		// Application context used for toasts, the dialog inflater and screen intents.
		context = getAppContext();
		if (transferDateButton != null) {
			transferDateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dialog 0 is the date wheel dialog. onCreateDialog builds it and
					// onPrepareDialog scrolls it to the recording's date.
					showDialog(0);
				}
			});
			stundenartButton = (Button) findViewById(R.id.Button_Voreinstellungen_Stundenart);
			stundenartButton.setOnClickListener(stundenartClickListener);
			bauvorhabenButton = (Button) findViewById(R.id.Button_Voreinstellungen_Bauvorhaben);
			bauvorhabenButton.setOnClickListener(bauvorhabenClickListener);
			geraetFahrzeugButton = (Button) findViewById(R.id.Button_Voreinstellungen_GeraetFahrzeug);
			kostenstelleText = (TextView) findViewById(R.id.txtKostenstelle);
			geraetFahrzeugText = (TextView) findViewById(R.id.txtKostenstelle_Fahrzeug_Geraet);
			ortText = (TextView) findViewById(R.id.txtOrt);
			bauvorhabenLayout = (RelativeLayout) findViewById(R.id.BauvorhabenLayout);
			geraetFahrzeugLayout = (LinearLayout) findViewById(R.id.GeraetFahrtzeugLayout);
			geraetFahrzeugLayout.setVisibility(View.GONE);
			bauvorhabenLayout.setVisibility(View.GONE);
			radioGroup = (RadioGroup) findViewById(R.id.radioGroupGF);
			fahrzeugRadio = (RadioButton) findViewById(R.id.radio_Fahrzeug);
			bauvorhabenInfoButton = (ImageButton) findViewById(R.id.bauvorhabenInfoButton);
			bauvorhabenInfoButton.setOnClickListener(menuClickListener);
			// Switching between vehicle and device clears the detail text. A selection of the
			// matching kind ("FA" or "GE") is kept; otherwise the selection is reset to an empty
			// cost center with id -1 and the button shows its placeholder text.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					String buttontext = "";
					try {
						geraetFahrzeugText.setText("");
						if (arg1 == R.id.radio_Fahrzeug) {
							geraetFahrzeugButton.setOnClickListener(fahrzeugSelectListener);
							if (AppState.recording != null
									&& AppState.recording.getSelectionX() != null
									&& AppState.recording.getSelectionX().kind == "FA"
									) {
								buttontext = AppState.recording.getSelectionX().name;
								geraetFahrzeugText.setText(AppState.recording.getSelectionX()
										.getDisplayName());
							} else {
								AppState.recording.setSelectionJ(
										new CostCenter(-1, ""));
								buttontext = getResources().getString(R.string.btn_Fahrzeug_txt);
							}
							geraetFahrzeugButton.setOnClickListener(fahrzeugSelectListener);
						} else if (arg1 == R.id.radio_Geraet) {
							if (AppState.recording != null
									&& AppState.recording.getSelectionX() != null
									&& AppState.recording.getSelectionX().kind == "GE") {
								buttontext = AppState.recording.getSelectionX().name;
								geraetFahrzeugText.setText(AppState.recording.getSelectionX().getDisplayName());
							} else {
                                AppState.recording.setSelectionJ(new CostCenter(-1, ""));
								buttontext = getResources().getString(R.string.btn_Geraet_txt);
							}
							geraetFahrzeugButton.setOnClickListener(geraetSelectListener);
						}
						geraetFahrzeugButton.setText(buttontext);
					} catch (Exception ex) {
						Log.e("bau-mobil", logTag + ex.getMessage());
						Log.d("bau-mobil", logTag + ex.getStackTrace().toString());
					}
				}
			});
		} else {
			dateWheel = (WheelView) findViewById(R.id.wheel_Datum);
			dateWheel.setLongClickable(true);
			dateAdapter = new WheelDateAdapter2(1, getAppContext());
			// No wheel entries: the user is told there is no data, then screen 1 is started and
			// this activity finishes.
			if (dateAdapter.getCount() <= 0) {
				AppUtils.showResourceDialog(ErfassungVoreinstellungen.this, R.string.Dialog_NoKEPData,
						AppUtils.DialogButtons.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent i = AppUtils.buildScreenIntent(context, 1, 0);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								ErfassungVoreinstellungen.this.finish();
								overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
							}
						}
				);
			} else {
				dateWheel.setViewAdapter(dateAdapter);
				dateWheel.addScrollingListener(wheelScrollListener);
				dateWheel.addChangingListener(wheelChangeListener);
				// The wheel is positioned on today's midnight and that entry is applied right
				// away, so the screen opens on the current day.
				Calendar c = Calendar.getInstance();
				c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				dateWheel.setCurrentItem(dateAdapter.findPosition(c.getTime()));
				handleMainValues(getWheelValues(dateWheel));
				dateWheel.addClickingListener(new WheelClickListener() {
					@Override
					public void onItemClicked(WheelView wheel, int itemIndex) {
						handleMainValues(getWheelValues(wheel));
					}
				});
			}
		}
		// Both modes end here, so the views reflect whatever recording the steps above produced.
		showErfassung(AppState.recording);
	}

	/**
	 * Dialog 0 wraps the date wheel layout in a translucent full-size container and replaces the
	 * dateWheel and dateAdapter fields. Both the OK button and a tap on a wheel item dismiss the
	 * dialog and apply the picked entry through handleMainValues. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		final Dialog dialog;
		switch (dialogId) {
			case 0:
				dialog = new Dialog(this, R.style.BaumobilTranslucent);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				final View layoutView = inflater.inflate(R.layout.datechoice_dialog, null );
				LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(layout);
				layout.setBackgroundResource(R.drawable.transparent40);
				layout.addView(layoutView);
				dialog.setContentView(layout);
				dateWheel = (WheelView) layoutView.findViewById(R.id.wheel_Datum);
				dateWheel.setLongClickable(true);
				dateAdapter = new WheelDateAdapter2(getAppContext());
				dialog.setContentView(layout);
				dateWheel.setViewAdapter(dateAdapter);
				dateWheel.addScrollingListener(wheelScrollListener);
				dateWheel.addChangingListener(wheelChangeListener);
				Button okButton = (Button) layoutView.findViewById(R.id.Button_OK);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View newView) {
						try {
							dialog.dismiss();
							handleMainValues(getWheelValues(dateWheel));
						} catch (Exception e) {
							Log.e("bau-mobil", logTag + " Date OKbutton click:" + e);
						}
					}
				});
				dateWheel.addClickingListener(new WheelClickListener() {
					@Override
					public void onItemClicked(WheelView wheel, int itemIndex) {
						try {
							dialog.dismiss();
							handleMainValues(getWheelValues(wheel));
						} catch (Exception e) {
							Log.e("bau-mobil", logTag + " Date Wheel iteminde click:" + e);
						}
					}
				});
				Button cancelButton = (Button) layoutView.findViewById(R.id.Button_Abbruch);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View newView) {
						dialog.dismiss();
					}
				});
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * A first press of back, without repeat, opens the exit confirmation and is consumed. The menu
	 * key is consumed and ignored.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			confirmExit();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		Log.i("bau-mobil", logTag + " onLowMemory");
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		if (dialogId == 0) {
			try {
				dateWheel.setCurrentItem(dateAdapter.findPosition(AppState.recording.getRecordDateMidnight()));
			} catch (Exception ex) {
				Log.e("bau-mobil", logTag + " onPrepareDialog" + ex.getMessage());
			}
		}
	}

	@Override
	protected void onRestart() {
		Log.i("bau-mobil", logTag + " onRestart");
		super.onRestart();
	}

	/**
	 * Writes the keys that onCreate reads on restore. The cost center id is written only when a
	 * cost center is set.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			if (preset != null) {
				if (preset.getCostCenter() != null) {
					outState.putInt("KostenstelleID", preset.getCostCenter().getId());
				}
				outState.putInt("SW", preset.getSw());
				outState.putString("StundenArt", preset.getWorkTypeCode());
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + " Ex:" + e.getMessage());
			Log.e("bau-mobil", logTag + " Ex:" + e.getStackTrace());
		}
		super.onSaveInstanceState(outState);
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
	 * Opens the work type search. Its result arrives in onActivityResult as request code 1.
	 */
	final View.OnClickListener stundenartClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent myIntent = new Intent(v.getContext(), StundenartenSearch.class);
				startActivityForResult(myIntent, 1);
			} catch (Exception ex) {
				Log.e("bau-mobil", logTag + " StundenartClick:" + ex);
			}
		}
	};
	/**
	 * Opens the building search. Its result arrives as request code 2.
	 */
	final View.OnClickListener bauvorhabenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent myIntent = new Intent(v.getContext(), BauvorhabenSearch.class);
				startActivityForResult(myIntent, 2);
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + " Bauvorhaben click:" + e);
			}
		}
	};
	WheelScrollListener wheelScrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			scrolling = true;
		}
		@Override
		public void onScrollingFinished(WheelView wheel) {
			scrolling = false;
		}
	};
	/**
	 * In KEP mode, moving the wheel to a planned entry with positive duration refreshes the
	 * building list for that planning. The recording itself is not changed until an item is
	 * tapped.
	 */
	OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (AppState.getSettings().isKepErfassung()) {
				TimesheetRecord value = getWheelValues(wheel);
				if (value.getTotalDuration() > 0) {
					HourRecording wrapper = new HourRecording(value.getTotalDuration(), true, true);
					loadBauvorhabenList(wrapper.getEmployeeIdsInUse());
				}
			}
		}
	};
	/**
	 * Opens the device selection, passing a null list under SELECTEDGERAET. Its result arrives as
	 * request code 3.
	 */
	final View.OnClickListener geraetSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent myIntent = new Intent(v.getContext(), Editselected_Geraete.class);
				myIntent.putIntegerArrayListExtra("SELECTEDGERAET", null);
				startActivityForResult(myIntent, 3);
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + " GeraetSelectClick:" + e);
			}
		}
	};
	/**
	 * Opens the vehicle search, passing the same null extra. Its result arrives as request code 4.
	 */
	final View.OnClickListener fahrzeugSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent myIntent = new Intent(v.getContext(), FahrzeugeSearch.class);
				myIntent.putIntegerArrayListExtra("SELECTEDGERAET", null);
				startActivityForResult(myIntent, 4);
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + " FahrzeugeSelectClick:" + e);
			}
		}
	};
	/**
	 * Shared by the planning, cancel, next and building info buttons. It vibrates, then dispatches
	 * on the view id.
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
				case R.id.AuftraegeButton:
					confirmErfassungFromPlanung();
					break;
				case R.id.MENU_CANCEL_BUTTON:
					confirmExit();
					break;
				case R.id.MENU_NEXT_BUTTON:
					showNextErfassungScreen();
					break;
				case R.id.bauvorhabenInfoButton:
					showBauVorhabenDialog();
					break;
			}
		}
	};


	/**
	 * Completes an "sw" work type once a reason is picked. It sets the type and reason on the
	 * recording, takes the building given by the header's level, and stores the type key and the
	 * reason code as the preset's sw value. A null type or reason changes nothing beyond what
	 * onActivityResult already set.
	 */
	private class SwGrundListener implements ReasonDialog.ReasonSelectedListener {
		@Override
		public void onReasonSelected(WorkType timeType, CodeEntry reason) {
			if (timeType != null && reason != null) {
				AppState.recording.setProject(timeType);
				AppState.recording.setWorkArea(reason);
				AppState.recording.setSelection(AppState.getDatabase().getBuilding(
						AppState.recording.getProjectHeader().level));
				preset.setWorkTypeCode(AppState.recording.getProjectHeader().key);
				preset.setSw(reason.code);
				showErfassung(AppState.recording);
			}
		}
	}

}
