/*
 * Drives one data-entry screen for the shared record held in AppState.currentNachunternehmer. The
 * user picks a date in a wheel dialog, picks a cost center and a contractor through search
 * screens, and types or inserts activity text. Text watchers write edits straight into the record.
 * Each search result and each date choice updates it and then calls showData, which redraws the
 * views from it. The searches use request codes 1, 2 and 3, whose results come back through
 * onActivityResult. The next button or onSelect(2) runs validate and, if that passes, opens screen
 * 802 while the record stays in AppState.
 */
package de.bravonor.nachunternehmererfassung;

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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.KontakteSearch;
import de.bravonor.search.TextbausteineSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.WheelDateAdapter2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import state.AppState;

import kankan.wheel.widget.WheelView;

import app.model.LayoutHelper;
import app.model.SimpleTextWatcher;
import app.model.SwipeResultActivity;

import app.model2.NachunternehmerErfassung;
import app.model2.AuftraggeberEntry;

public class NachunternehmerErfassung1 extends SwipeResultActivity implements DialogInterface.OnClickListener {
	/**
	 * The trailing comma separates the class name from the message in each log line.
	 */
	private final static String LOG_TAG = NachunternehmerErfassung1.class.getSimpleName() + ",";
	/**
	 * Assigned from getAppContext in onCreate. It is used for toasts, the dialog's inflater and
	 * the date adapter, so it is null before onCreate runs.
	 */
	private Context context = null;
	private Button keyboardOffButton = null;
	private TextView nextButton = null;
	/**
	 * True between the wheel's scroll-start and scroll-finish callbacks, and read by
	 * wheelChangeListener.
	 */
	private boolean wheelScrolling = false;
	private WheelView dateWheel = null;
	private WheelDateAdapter2 dateAdapter = null;
	private EditText firmaText = null;
	private EditText activityText = null;
	private Button dateButton = null;

	boolean busy = false;

	/**
	 * Holds currentId and is stored as a parcel under "currentActivityData", so a recreated
	 * activity gets the same id back.
	 */
	private ActivitySavedConfiguration savedConfiguration = null;

	SimpleTextWatcher emptyTextWatcher = new SimpleTextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// do nothing
		}
	};

	final View.OnClickListener firmaClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the contact search with KontaktArt 4 and an empty SELECTEDMITARBEITER list.
			// The returned "ID" under request code 1 becomes contractorId.
			Intent firmaIntent = new Intent(v.getContext(), KontakteSearch.class);
			firmaIntent.putExtra("KontaktArt", 4);
			ArrayList<Integer> empty = new ArrayList<Integer>();
			firmaIntent.putIntegerArrayListExtra("SELECTEDMITARBEITER", empty);
			startActivityForResult(firmaIntent, 1);
		}
	};

	final View.OnClickListener bauvorhabenClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A cost center can only be chosen once the record has a date. Without one the user
			// gets a toast and no search opens.
			if (AppState.currentNachunternehmer.date != null) {
				Intent bauvorhabenIntent = new Intent(v.getContext(), BauvorhabenSearch.class);

				Calendar c = Calendar.getInstance();
				c.setTime(AppState.currentNachunternehmer.date);
				startActivityForResult(bauvorhabenIntent, 2);

			} else {
				AppUtils.showToast(context, R.string.DialogchoiceDatum);
			}
		}
	};

	WheelScrollListener wheelScrollListener = new WheelScrollListener() {

		@Override
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolling = false;
		}

		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolling = true;
		}
	};

	OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolling) {
			}
		}
	};

	final View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			// One handler serves the next, cancel, Taetigkeiten and keyboard-off buttons. It
			// vibrates first and then dispatches on the view id.
			int id = clickedView.getId();
			AppUtils.vibrate2(clickedView.getContext());

			switch (id) {
			case R.id.MENU_NEXT_BUTTON:
				openNextActivity();
				break;

			case R.id.MENU_CANCEL_BUTTON:
				confirmExit();
				break;

			case R.id.btn_Taetigkeiten:
				openTextbausteine();
				break;

			case R.id.btn_keyboardOff:
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Any view's window token identifies the whole activity window, so firmaText's
				// token also closes a keyboard opened for activityText.
				manager.hideSoftInputFromWindow(firmaText.getWindowToken(), 0);
				firmaText.clearFocus();
				keyboardOffButton.setVisibility(View.INVISIBLE);
				// Moving focus to the date button leaves no edit field focused, so the
				// keyboard-off button is not shown again straight away.
				dateButton.requestFocus();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * This listener is attached to both edit fields, but only TaetigkeitenTxtEditValue toggles the
	 * keyboard-off button; focus changes on firmaText leave it unchanged.
	 */
	final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText editText = (EditText) v;
			if (hasFocus) {
				try {
					int id = editText.getId();
					if (id == R.id.TaetigkeitenTxtEditValue) {
						keyboardOffButton.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {
					Log.i("bau-mobil", LOG_TAG + "InputValueFocusChangedListener:" + ex.getLocalizedMessage());
				}
			} else {
				int id = editText.getId();
				if (id == R.id.TaetigkeitenTxtEditValue) {
					keyboardOffButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	/**
	 * Replaces the shared record with a new one built from the intent's "ID" and drops any record
	 * held before. Then it displays the new record.
	 */
	private void loadFromIntent() {
		Bundle extras = getIntent().getExtras();
		savedConfiguration.currentId = extras.getInt("ID");

		NachunternehmerErfassung neu = new NachunternehmerErfassung(savedConfiguration.currentId);
		AppState.currentNachunternehmer = neu;

		showData(AppState.currentNachunternehmer);
	}

	/**
	 * Redraws every field of the screen from the record. If any step throws, the exception is
	 * logged and the views not yet reached keep their old content.
	 */
	private void showData(NachunternehmerErfassung erfassung) {
		try {
			TextView bauvorhabenTxt = (TextView) findViewById(R.id.BauvorhabenTxt);

			// A positive costCenterId is resolved through the database for display; zero or a
			// negative value shows the "choose construction site" prompt.
			if (erfassung.costCenterId > 0) {
				bauvorhabenTxt.setText(AppState.getDatabase().getCostCenter(Integer.valueOf(erfassung.costCenterId)).toString());
			} else {
				bauvorhabenTxt.setText(R.string.label_Baustelle_waehlen);
			}

			TextView datumTxt = (TextView) findViewById(R.id.DatumTxt);
			datumTxt.setText(AppState.currentNachunternehmer.getDatumText());

			TextView firmaTxt = (TextView) findViewById(R.id.FirmaTxt);
			AuftraggeberEntry auftraggeber = null;
			if (erfassung.contractorId > 0)
				auftraggeber = AppState.getDatabase().getAuftraggeber(erfassung.contractorId);
			// Setting the text fires firmaText's watcher, which writes the same text back into
			// contractorName.
			firmaText.setText(erfassung.contractorName);
			TableRow firmaRow = (TableRow) findViewById(R.id.tableRowBauvorhabenEdit);

			// There are three cases. A contractor found in the database shows its name and hides
			// the manual row. contractorId -1 means manual entry and shows the row. Any other
			// case, such as 0 or an id of 17 that the database does not return, shows the "choose
			// company" prompt with the row hidden.
			if (erfassung.contractorId > 0 && auftraggeber != null) {
				firmaTxt.setText(auftraggeber.toString());
				firmaRow.setVisibility(View.GONE);
			} else {
				firmaTxt.setText("");
				if (erfassung.contractorId == -1) {
					firmaRow.setVisibility(View.VISIBLE);
					firmaTxt.setText(R.string.label_Manuelle_Eingabe);

				} else {
					firmaRow.setVisibility(View.GONE);
					firmaTxt.setText(R.string.label_Firma_waehlen);
				}
			}

			activityText.setText(erfassung.activities);
		} catch (Exception ex) {
			Log.d("bau-mobil", LOG_TAG + "ShowErfassung:" + ex.toString());
		}

	}

	/**
	 * Moves on only after validate passes. CLEAR_TOP is added to the intent for screen 802, and
	 * the slide-left animation is applied.
	 */
	private void openNextActivity() {
		if (validate()) {
			Intent erfassung2 = AppUtils.buildScreenIntent(getAppContext(), 802, 0);

			erfassung2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(erfassung2);

			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	/**
	 * Checks run in a fixed order: date, then cost center, then contractor, then the manual name.
	 * Only the first failure shows a toast.
	 */
	private boolean validate() {
		boolean valid = true;
		try {
			// check date
			if (AppState.currentNachunternehmer.date.getYear() > 100) {
				// check bauvorhaben
				if (AppState.currentNachunternehmer.costCenterId <= 0) {
					AppUtils.showToast(context, R.string.label_Baustelle_waehlen);
					valid = false;
				} else if (AppState.currentNachunternehmer.contractorId == 0) {
					AppUtils.showToast(context, R.string.label_Firma_waehlen);
					valid = false;
				} else if (AppState.currentNachunternehmer.contractorId == -1 && AppState.currentNachunternehmer.contractorName.isEmpty()) {
					AppUtils.showToast(context, R.string.label_Firma_eingeben);
					valid = false;
				}
			} else {
				AppUtils.showToast(context, R.string.validating_Datum);
				valid = false;
			}
		} catch (Exception ex) {
			Log.d("bau-mobil", LOG_TAG + "checkErfassung:" + ex.toString());
		}
		return valid;
	}

	/**
	 * Takes the start date of the wheel's current entry into the record. The redraw runs even if
	 * that lookup failed.
	 */
	private void applyDate(WheelView wheelView) {
		try {
			AppState.currentNachunternehmer.date = dateAdapter.getEntry(wheelView.getCurrentItem()).getStartDate();
		} catch (Exception e) {
			Log.e("bau-mobil", LOG_TAG + e.getLocalizedMessage());
		}
		showData(AppState.currentNachunternehmer);
	}

	private void openTextbausteine() {
		Intent textIntent = new Intent(context, TextbausteineSearch.class);
		textIntent.putExtra("BAU", true);
		// Request code 3; the chosen text comes back as the "TXT" extra and is merged into
		// activityText in onActivityResult.
		startActivityForResult(textIntent, 3);
	}

	@Override
	public void onSelect(int selectedId) {
		// Only selection 2 advances to the next screen; every other value is ignored.
		if (selectedId == 2) {
			openNextActivity();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK leave the record unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				int kontakt = data.getExtras().getInt("ID");
				AppState.currentNachunternehmer.contractorId = kontakt;
				showData(AppState.currentNachunternehmer);
				break;
			case 2:
				Integer kostenstelle = data.getExtras().getInt("ID");
				AppState.currentNachunternehmer.costCenterId = kostenstelle;
				showData(AppState.currentNachunternehmer);
				break;

			case 3:
				// An empty field takes the text as it is. With the cursor at the end, the text is
				// appended on a new line. Otherwise it is inserted at the cursor after a space,
				// with its line breaks turned into spaces.
				if (activityText.getText().length() > 0) {
					int pos = activityText.getSelectionStart();

					if (pos != activityText.getText().length()) {
						// kein Einfügen an letzter stelle -> einfügen mit space an position
						String old = activityText.getText().toString();
						String newstring = data.getStringExtra("TXT");

						newstring = newstring.replace("\n", " ");
						// For example, "abcdef" with the cursor at 3 and TXT "x\ny" becomes "abc x
						// ydef".
						activityText.setText(old.substring(0, pos) + " " + newstring + old.substring(pos));
					} else {
						activityText.setText(activityText.getText() + "\n" + data.getStringExtra("TXT"));
					}
				} else {
					activityText.setText(data.getStringExtra("TXT"));
				}
				// Puts the cursor at the end of the merged text.
				activityText.setSelection(activityText.getText().length(), activityText.getText().length());
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		AppUtils.vibrate2(getAppContext());
		// The back key is also intercepted in onKeyDown, which calls confirmExit as well.
		confirmExit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nachunternehmer_erfassung1);

		savedConfiguration = new ActivitySavedConfiguration();
		// A fresh start takes the id from the intent extras. A restore takes the parceled
		// configuration if it was saved.
		if (savedInstanceState == null) {
			Intent configIntent = getIntent();
			Bundle extras = configIntent.getExtras();
			savedConfiguration.currentId = extras.getInt("ID");
		} else {
			if (savedInstanceState.containsKey("currentActivityData"))
				savedConfiguration = (ActivitySavedConfiguration) savedInstanceState
						.getParcelable("currentActivityData");
		}

		dateButton = (Button) findViewById(R.id.btn_Datum);
		dateButton.setFocusable(true);
		dateButton.setFocusableInTouchMode(true);
		dateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				showDialog(0);
			}
		});
		context = getAppContext();
		((Button) findViewById(R.id.btn_Firma)).setOnClickListener(firmaClickListener);
		((Button) findViewById(R.id.btn_Bauvorhaben)).setOnClickListener(bauvorhabenClickListener);

		activityText = (EditText) findViewById(R.id.TaetigkeitenTxtEditValue);
		activityText.setOnFocusChangeListener(focusChangeListener);
		// Wide screens, 800 or more, give the activity field at least six lines.
		if (AppState.screenWidth >= 800)
			activityText.setMinLines(6);

		// Keeps the record's activities in step with every edit, including text set by showData
		// and by onActivityResult.
		activityText.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				AppState.currentNachunternehmer.activities = s.toString();
			}
		});
		firmaText = (EditText) findViewById(R.id.FirmaTxtEditValue);
		firmaText.setOnFocusChangeListener(focusChangeListener);
		firmaText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		firmaText.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				AppState.currentNachunternehmer.contractorName = s.toString();
			}
		});
		keyboardOffButton = (Button) findViewById(R.id.btn_keyboardOff);
		keyboardOffButton.setVisibility(View.INVISIBLE);
		keyboardOffButton.setOnClickListener(buttonClickListener);

		((Button) findViewById(R.id.btn_Taetigkeiten)).setOnClickListener(buttonClickListener);

		((TextView) findViewById(R.id.MENU_CANCEL_BUTTON)).setOnClickListener(buttonClickListener);
		nextButton = ((TextView) findViewById(R.id.MENU_NEXT_BUTTON));
		nextButton.setOnClickListener(buttonClickListener);

		// Loads from the intent on a fresh start or when the shared record is null; otherwise it
		// shows the record that is already held.
		if (savedInstanceState == null || AppState.currentNachunternehmer == null)
			loadFromIntent();
		else
			showData(AppState.currentNachunternehmer);
		dateButton.requestFocus();

	}

	/**
	 * Android creates managed dialog 0 once for showDialog and reuses it afterwards.
	 * onPrepareDialog runs before each showing to place the wheel.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			final Dialog dateDialog = new Dialog(this, R.style.BaumobilTranslucent);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(layout);
			layout.setBackgroundResource(R.drawable.transparent40);
			View layout2 = inflater.inflate(R.layout.datechoice_dialog, null);
			layout.addView(layout2);

			dateDialog.setContentView(layout);

			dateWheel = (WheelView) layout2.findViewById(R.id.wheel_Datum);
			dateWheel.setLongClickable(true);

			dateAdapter = new WheelDateAdapter2(2, context);
			dateDialog.setContentView(layout);
			dateWheel.setViewAdapter(dateAdapter);
			dateWheel.addScrollingListener(wheelScrollListener);
			dateWheel.addChangingListener(wheelChangeListener);
			((Button) layout2.findViewById(R.id.Button_OK)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// OK and tapping a wheel item both dismiss the dialog and apply the current
					// entry; Abbruch only dismisses it.
					dateDialog.dismiss();
					applyDate(dateWheel);
				}
			});

			dateWheel.addClickingListener(new WheelClickListener() {

				@Override
				public void onItemClicked(WheelView wheel, int itemIndex) {
					dateDialog.dismiss();
					applyDate(wheel);
				}
			});

			((Button) layout2.findViewById(R.id.Button_Abbruch)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dateDialog.dismiss();
				}
			});

			return dateDialog;
		default:
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event, with repeat count 0, asks for confirmation. The menu key is
		// consumed, and other keys get default handling.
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 0:
			Date initialDate = null;
			// The wheel starts at the record's date, or at today when there is no record or no
			// date, using the adapter's findPosition.
			if (AppState.currentNachunternehmer != null && AppState.currentNachunternehmer.date != null) {
				initialDate = AppState.currentNachunternehmer.date;
			} else {
				initialDate = new Date();

			}

			dateWheel.setCurrentItem(dateAdapter.findPosition(initialDate));
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only the configuration is saved here; the record itself lives on in AppState.
		savedInstanceState.putParcelable("currentActivityData", savedConfiguration);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
