/*
 * A form screen for the date, the two cost centers and the info text of one record held in
 * AppState.currentProject, which every handler here reads and writes in place. onCreate wires the
 * views and ends with initRecord, which builds or loads the Project and hands it to showRecord for
 * display. The search screens return through onActivityResult (request codes 2, 3 and 9) and
 * dialog 0 changes the date through updateDate; each of these changes the shared Project and then
 * calls showRecord again. goToNext saves the session and opens the next screen only after
 * validateRecord passes, and confirmExit restores the project given by the "PREV" extra before
 * finishing.
 */
package de.bravonor.geraeteerfassung;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.TextbausteineSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.WheelDateAdapter2;

import java.util.Date;
import java.util.GregorianCalendar;

import kankan.wheel.widget.WheelView;

import app.model.ActivityHelper;
import app.model.LayoutHelper;
import app.model.SimpleTextWatcher;
import app.model.SwipeResultActivity;

import app.model2.Building;
import app.model2.Project;
import app.model2.TimesheetRecord;

import state.AppState;

public class GeraeteVeraenderungVoreinstellungen extends SwipeResultActivity implements DialogInterface.OnClickListener {
	/**
	 * Prefix for every log message here: the simple class name followed by a comma.
	 */
	private static final String LOG_PREFIX = GeraeteVeraenderungVoreinstellungen.class.getSimpleName() + ",";

	/**
	 * Built in initRecord from the employee id; supplies the cost center for every newly created
	 * Project and is saved in goToNext, so it stays null if initRecord fails.
	 */
	private ActivityHelper session = null;
	/**
	 * Set in onCreate and used for toasts, the layout inflater and the search intent, so none of
	 * those can run before onCreate.
	 */
	private Context context;

	private Button dateButton;
	private TextView notizenView = null;

	private WheelView wheel = null;
	private WheelDateAdapter2 dateAdapter = null;
	private boolean wheelScrolling = false;
	/**
	 * Taken from the "PREV" extra and stays 0 when it is absent; on exit a Project built from it
	 * becomes current again.
	 */
	private int previousId = 0;

	private Button zugangButton;
	private TextView zugangOrtView;
	private TextView zugangLabel;
	private Button abgangButton;
	private TextView abgangOrtView;
	private TextView abgangLabel;

	private EditText infoEdit = null;
	private Button keyboardOffButton = null;

	/**
	 * Shows the keyboard-off button only while the info field has focus. The cast assumes the
	 * listener is attached to EditText views, and here it is attached only to infoEdit.
	 */
	final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText edit = (EditText) v;
			if (hasFocus) {
				try {
					getSystemService(Context.INPUT_METHOD_SERVICE);
					switch (edit.getId()) {
					case R.id.InfoTxtEditValue:
						keyboardOffButton.setVisibility(View.VISIBLE);
						break;
					}
				} catch (Exception ex) {
					Log.i("bau-mobil", LOG_PREFIX + "InputValueFocusChangedListener:" + ex.getLocalizedMessage());
				}
			} else {
				switch (edit.getId()) {
				case R.id.InfoTxtEditValue:
					keyboardOffButton.setVisibility(View.INVISIBLE);
					break;
				}
			}
		}
	};

	/**
	 * Tracks whether the date wheel is in the middle of a scroll, flipping the flag at its start
	 * and end.
	 */
	WheelScrollListener wheelScrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolling = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolling = false;
		}
	};
	OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// the selected date is applied only when it is confirmed
		}
	};

	/**
	 * Both cost center buttons share this listener. The abgang button starts the search with
	 * request code 3 and the extras TOP and ABGANG. Any other view starts it with code 2 and
	 * ZUGANG. onActivityResult tells the results apart by these codes.
	 */
	final View.OnClickListener kostenstelleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(v.getContext(), BauvorhabenSearch.class);
			if (v.getId() == R.id.Button_AbgangKostenstelle) {
				intent.putExtra("TOP", true);
				intent.putExtra("ABGANG", true);
				startActivityForResult(intent, 3);
			} else {
				intent.putExtra("ZUGANG", true);
				startActivityForResult(intent, 2);
			}
		}
	};

	final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Every button handled here vibrates first, whatever action follows.
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.btn_Notizen:
				openTextbausteine();
				break;
			case R.id.MENU_CANCEL_BUTTON:
				confirmExit();
				break;
			case R.id.MENU_NEXT_BUTTON:
				goToNext();
				break;
			// Hides the soft keyboard and clears the field's focus, then moves focus to the zugang
			// button so the info field does not take it back at once.
			case R.id.btn_keyboardOff:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(infoEdit.getWindowToken(), 0);
				infoEdit.clearFocus();
				keyboardOffButton.setVisibility(View.INVISIBLE);
				zugangButton.requestFocus();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those calls return null.
		setContentView(R.layout.geraeteveraenderung);

		dateButton = (Button) findViewById(R.id.Button_Voreinstellungen_Datum);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});
		context = getAppContext();

		this.zugangButton = (Button) findViewById(R.id.Button_KostenstelleZugang);
		this.zugangButton.setOnClickListener(kostenstelleClickListener);
		((Button) findViewById(R.id.btn_Notizen)).setOnClickListener(buttonClickListener);

		this.zugangOrtView = (TextView) findViewById(R.id.txtZugangOrt);
		this.zugangLabel = (TextView) findViewById(R.id.LabelZugangKostenstelle);
		this.abgangButton = (Button) findViewById(R.id.Button_AbgangKostenstelle);
		this.abgangButton.setOnClickListener(kostenstelleClickListener);
		this.abgangOrtView = (TextView) findViewById(R.id.txtAbgangOrt);
		this.abgangLabel = (TextView) findViewById(R.id.LabelAbgangKostenstelle);
		((TextView) findViewById(R.id.MENU_CANCEL_BUTTON)).setOnClickListener(buttonClickListener);
		// The field name does not match the view: it holds the next button, whose click leads to
		// goToNext.
		this.notizenView = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		this.notizenView.setOnClickListener(buttonClickListener);

		// init Info input field
		infoEdit = (EditText) findViewById(R.id.InfoTxtEditValue);
		infoEdit.setOnFocusChangeListener(focusChangeListener);
		// at high screen resolutions we can show more lines
		int dim = AppState.screenWidth;
		// Minimum lines by screen width: a width of 820 gives 2 lines, 900 gives 3, and anything
		// under 800 keeps the layout's default.
		if (dim >= 800) {
			if (dim >= 860) {
				infoEdit.setMinLines(3);
			} else {
				infoEdit.setMinLines(2);
			}
		}

		// Copies the info text into the project's name on every change, including the change
		// showRecord makes when it calls setText.
		infoEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				AppState.currentProject.setName(s.toString());
			}
		});

		keyboardOffButton = (Button) findViewById(R.id.btn_keyboardOff);
		keyboardOffButton.setVisibility(View.INVISIBLE);
		keyboardOffButton.setOnClickListener(buttonClickListener);
		infoEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				AppState.currentProject.setName(s.toString());
			}
		});

		// Runs last so that every view showRecord touches is already bound.
		initRecord();
	}

	/**
	 * An "ID" of zero or less creates a new Project dated now with the session's cost center; a
	 * positive id loads the existing Project. Any exception, such as missing extras, is only
	 * logged, and the screen keeps whatever state it had.
	 */
	private void initRecord() {
		Intent intent = getIntent();
		try {
			this.session = new ActivityHelper(AppState.getSettings().getEmployeeId(), 3);
			// Bundle.getInt returns 0 when the key is absent, so a missing ID is treated as a new
			// entry.
			Integer id = intent.getExtras().getInt("ID");
			if (id.intValue() <= 0) {
				// new entry
				Date today = GregorianCalendar.getInstance().getTime();
				AppState.currentProject = new Project(today, session.getCostCenter());
			} else {
				// variation of existing geraet-entry
				AppState.currentProject = new Project(id);
			}

			if (intent.getExtras().containsKey("PREV")) {
				previousId = intent.getExtras().getInt("PREV");
			}

			showRecord(AppState.currentProject);
		} catch (Exception ex) {
			Log.e("bau-mobil", LOG_PREFIX + ex.getLocalizedMessage());
		}
	}

	/**
	 * Fills the two cost center blocks the same way. With an id of 17, the label reads "<label>:
	 * 17", the button shows the name and the city comes from the building lookup. Without a
	 * positive id, the label, city and button text go back to their defaults.
	 */
	private void showRecord(Project e) {
		try {
			this.dateButton.setText(e.getDateText());

			if (e.getCostCenter() != null && e.getCostCenter().getId() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(getResources().getString(R.string.label_Kostenstellezugang));
				sb.append(": ");
				sb.append(e.getCostCenter().getId());
				this.zugangLabel.setText(sb.toString());
				this.zugangButton.setText(e.getCostCenter().name);
				// If no building is found, the city view keeps its earlier text and is not
				// cleared.
				Building bau = AppState.getDatabase().getBuilding(e.getCostCenter().getId());
				if (bau != null) {
					this.zugangOrtView.setText(bau.city);
				}
			} else {
				this.zugangLabel.setText(getResources().getString(R.string.label_Kostenstellezugang));
				this.zugangOrtView.setText("");
				this.zugangButton.setText(R.string.btn_Bauvorhaben_txt);
			}

			if (e.getUnit() != null && e.getUnit().getId() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(getResources().getString(R.string.label_Kostenstelleabgang));
				sb.append(": ");
				sb.append(e.getUnit().getId());
				this.abgangLabel.setText(sb.toString());
				this.abgangButton.setText(e.getUnit().name);
				Building bau = AppState.getDatabase().getBuilding(e.getUnit().getId());
				if (bau != null) {
					this.abgangOrtView.setText(bau.city);
				}
			} else {
				this.abgangLabel.setText(getResources().getString(R.string.label_Kostenstelleabgang));
				this.abgangOrtView.setText("");
				this.abgangButton.setText(R.string.btn_Bauvorhaben_txt);
			}

			// Setting the text fires the name watchers, which write the same value back into the
			// Project.
			infoEdit.setText(e.getName());
		} catch (Exception ex) {
			Log.d("bau-mobil", LOG_PREFIX + "ShowErfassung:" + ex.toString());
		}
	}

	/**
	 * Saves only after validation succeeds, then starts screen 642. FLAG_ACTIVITY_CLEAR_TOP brings
	 * back an existing instance of that screen instead of stacking a new one.
	 */
	private void goToNext() {
		if (validateRecord()) {
			this.session.save();

			Intent intent = AppUtils.buildScreenIntent(getAppContext(), 642, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	/**
	 * Date.getYear() counts years since 1900, so only dates after the year 2000 pass the first
	 * check. With a valid date, the unit must be present with a positive id and the status must be
	 * 0 or less. Both checks run, so two toasts can appear at once. With an invalid date the
	 * result is always false, and a toast appears only when the unit is also missing.
	 */
	private boolean validateRecord() {
		boolean output = true;
		try {
			Project e = AppState.currentProject;
			if (e.getDate().getYear() > 100) {
				// valid date

				if (e.getUnit() != null) {
					// geraetezugang is not in check list
					if (e.getStatus() > 0) {
						AppUtils.showToast(context, R.string.Dialog_NoUpdateOnRecordedData);
						output = false;
					}
					if (e.getUnit().getId() <= 0) {
						AppUtils.showToast(context, R.string.Dialog_NoKostenstelle);
						output = false;
					}

				} else {
					AppUtils.showToast(context, R.string.validating_Kostenstelle);
					output = false;
				}
			} else {
				// invalid date
				if (e.getUnit() == null || e.getUnit().getId() <= 0) {
					AppUtils.showToast(context, R.string.validating_Kostenstelle);
				}
				output = false;
			}
		} catch (Exception ex) {
			Log.d("bau-mobil", LOG_PREFIX + "check GeraeteVeraenderungErfassung:" + ex.toString());
			output = false;
		}
		return output;
	}

	/**
	 * Only RESULT_OK is handled. Code 2 sets the cost center and code 3 sets the unit. Code 3 also
	 * stores that building in the session, so any Project created later by a date change starts
	 * with it. Every successful result re-renders the record.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Integer rc;
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2:
				rc = data.getExtras().getInt("ID");
				Building bzu = AppState.getDatabase().getBuilding(rc);
				AppState.currentProject.setCostCenter(bzu);
				break;
			case 3:
				rc = data.getExtras().getInt("ID");
				Building bab = AppState.getDatabase().getBuilding(rc);
				AppState.currentProject.setUnit(bab);
				this.session.setCostCenter(bab);
				break;
			case 9:
				// Textbaustein added to Notizen
				if (infoEdit.getText().length() > 0) {
					int pos = infoEdit.getSelectionStart();
					// With the cursor inside the text, the snippet is inserted with its line
					// breaks turned into spaces. For example, "ab cd" with the cursor at 2 and the
					// value "X" becomes "ab X cd".
					if (pos != infoEdit.getText().length()) {
						// inserting on random position: need to care about
						// whitespace
						String text = infoEdit.getText().toString();
						String value = data.getStringExtra("TXT");
						value = value.replace("\n", " ");
						String head = text.substring(0, pos);
						String tail = text.substring(pos);
						infoEdit.setText(head + " " + value + tail);
					} else {
						// appending: put on a new line
						infoEdit.setText(infoEdit.getText() + "\n" + data.getStringExtra("TXT"));
					}
				} else {
					infoEdit.setText(data.getStringExtra("TXT"));
				}
				// Moves the cursor to the end, so the next snippet is appended.
				infoEdit.setSelection(infoEdit.getText().length(), infoEdit.getText().length());
				break;

			}
			showRecord(AppState.currentProject);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false stops any options menu from being shown.
		return false;
	}

	@Override
	public void onBackPressed() {
		AppUtils.vibrate2(getAppContext());
		confirmExit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event leads to confirmExit, and key repeats fall through. The
		// menu key is consumed so that it does nothing.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			confirmExit();
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void confirmExit() {
		// With status 1 or less, the user must confirm with YES before leaving, and NO only closes
		// the dialog. A higher status leaves at once with the same restore and slide-right
		// animation.
		if (AppState.currentProject.getStatus() <= 1) {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						// return to original activity
						AppState.currentProject = new Project(Integer.valueOf(previousId));
						GeraeteVeraenderungVoreinstellungen.this.finish();
						GeraeteVeraenderungVoreinstellungen.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
						break;
					}
				}
			};
			AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO, listener);

		} else {

			// return to original activity
			AppState.currentProject = new Project(Integer.valueOf(previousId));
			GeraeteVeraenderungVoreinstellungen.this.finish();
			GeraeteVeraenderungVoreinstellungen.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	@Override
	public void onSelect(int id) {
		// Only id 2 has an action, which is the same as tapping next; other ids are ignored.
		switch (id) {
		case 2:
			goToNext();
			break;
		}
	}

	/**
	 * Builds dialog 0 once: a full-screen translucent layer with the date wheel centered in it.
	 * Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rc = null;
		switch (id) {
		case 0:
			final Dialog dateDialog = new Dialog(this, R.style.BaumobilTranslucent);
			LayoutInflater busyInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layer = new LinearLayout(this);
			layer.setOrientation(LinearLayout.VERTICAL);
			layer.setGravity(Gravity.CENTER);
			LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(layer);
			layer.setBackgroundResource(R.drawable.transparent40);
			View view = busyInflater.inflate(R.layout.datechoice_dialog, null);
			layer.addView(view);
			dateDialog.setContentView(layer);

			this.wheel = (WheelView) view.findViewById(R.id.wheel_Datum);
			this.wheel.setLongClickable(true);

			dateAdapter = new WheelDateAdapter2(12, getAppContext());
			dateDialog.setContentView(layer);
			wheel.setViewAdapter(dateAdapter);
			wheel.addScrollingListener(wheelScrollListener);
			wheel.addChangingListener(wheelChangeListener);

			Button b = (Button) view.findViewById(R.id.Button_OK);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dateDialog.dismiss();
					// The OK button and a tap on a wheel item both confirm the date the same way:
					// close the dialog, then apply the current wheel item.
					updateDate(wheel);
				}
			});
			this.wheel.addClickingListener(new WheelClickListener() {
				@Override
				public void onItemClicked(WheelView wheel, int itemIndex) {
					dateDialog.dismiss();
					updateDate(wheel);
				}
			});

			b = (Button) view.findViewById(R.id.Button_Abbruch);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dateDialog.dismiss();
				}
			});

			rc = dateDialog;
			break;
		}
		return rc;
	}

	/**
	 * Runs before each showing of the reused dialog, so the wheel always opens on the current
	 * project's date.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 0) {

			wheel.setCurrentItem(dateAdapter.findPosition(AppState.currentProject.getDate()));
		}
	}

	/**
	 * An entry with id 0 gives a new start date, and the Project is rebuilt only when the calendar
	 * day changes. A rebuild drops any edited cost centers and the info text, keeping only the
	 * session's cost center. Any other entry resets the record to today and validates it, which
	 * can show toasts. The record is shown again in every case, even after an exception.
	 */
	private void updateDate(WheelView wheel) {
		try {
			TimesheetRecord pe = dateAdapter.getEntry(wheel.getCurrentItem());
			if (pe.getId() == 0) {
				Date dnew = pe.getStartDate();
				// re-initialise only if the day has changed
				Date dold = AppState.currentProject.getDate();
				// Compares year, month and day of month only, so picking the same day at another
				// time keeps the current record.
				if ((dold.getYear() != dnew.getYear()) || (dold.getMonth() != dnew.getMonth()) || (dold.getDate() != dnew.getDate())) {
					AppState.currentProject = new Project(dnew, session.getCostCenter());
				}
			} else {
				// reset to today
				Date today = GregorianCalendar.getInstance().getTime();
				AppState.currentProject = new Project(today, session.getCostCenter());
				validateRecord();
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", LOG_PREFIX + ex.getLocalizedMessage());
		}
		showRecord(AppState.currentProject);
	}

	private void openTextbausteine() {
		// Request code 9 routes the chosen snippet to the insertion branch of onActivityResult.
		Intent intent = new Intent(context, TextbausteineSearch.class);
		intent.putExtra("BAU", true);
		startActivityForResult(intent, 9);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
