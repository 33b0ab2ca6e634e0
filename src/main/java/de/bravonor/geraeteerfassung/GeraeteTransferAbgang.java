/*
 * Activity that records a transfer with a date, two cost centers and a note, all held in one
 * ActivitySavedConfiguration (config). onCreate fills config from saved state, from a parcel in
 * the intent, from an Order loaded by ID, or from the helper's default cost center, then draws it
 * with showErfassung. The search screens return through onActivityResult with request codes 2, 3
 * and 9; the date comes from dialog 0 through applyWheelDate. Each of these writes into config and
 * then redraws it. proceedToNext validates config, saves through activityHelper and passes config
 * on to the next screen.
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

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.TextbausteineSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.WheelDateAdapter2;

import java.util.Date;

import kankan.wheel.widget.WheelView;

import app.model.SimpleTextWatcher;
import app.model.ActivityHelper;
import app.model.LayoutHelper;
import app.model.SwipeResultActivity;

import app.model2.Order;
import app.model2.Building;

import state.AppState;

public class GeraeteTransferAbgang extends SwipeResultActivity implements DialogInterface.OnClickListener {
	
	/**
	 * Ends in a comma so that log lines read as "ClassName,message".
	 */
	private static final String LOG_TAG = GeraeteTransferAbgang.class.getSimpleName() + ",";

	private Button dateButton;
	private Button zugangKostenstelleButton;
	private Button abgangKostenstelleButton;
	private TextView zugangOrtView;
	private TextView abgangOrtView;
	private TextView zugangKostenstelleLabel;
	private TextView abgangKostenstelleLabel;
	
	private Context context;
	private ActivityHelper activityHelper = null;
	/**
	 * Single source of truth for the screen: every handler writes here, and showErfassung only
	 * reads from it, so views and config stay in step.
	 */
	private ActivitySavedConfiguration config;
	private TextView nextButton = null;

	private boolean wheelScrolling = false;
	private WheelView dateWheel = null;
	private WheelDateAdapter2 dateAdapter = null;
	private int selectedIndex = 0;

	private Button keyboardOffButton = null;

	private EditText infoEdit = null;

	/**
	 * Shared by both cost center buttons. The Abgang button opens the search with TOP and ABGANG
	 * extras under request code 3. Any other view, which in practice is the Zugang button, uses
	 * ZUGANG under code 2. onActivityResult uses the code to decide which config field gets the
	 * returned ID.
	 */
	final View.OnClickListener kostenstelleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent i;
			i = new Intent(view.getContext(), BauvorhabenSearch.class);
			if (view.getId() == R.id.Button_AbgangKostenstelle) {
				// get top level
				i.putExtra("TOP", true);
				i.putExtra("ABGANG", true);
				startActivityForResult(i, 3);

			} else {
				i.putExtra("ZUGANG", true);
				startActivityForResult(i, 2);
			}

		}
	};

	/**
	 * Only ever attached to infoEdit, so the cast to EditText holds. It shows the keyboard-off
	 * button while the note field has focus and hides it again when focus leaves.
	 */
	final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			EditText et = (EditText) v;

			if (hasFocus) {

				try {

					getSystemService(Context.INPUT_METHOD_SERVICE);

					if (et.getId() == R.id.InfoTxtEditValue) {

						keyboardOffButton.setVisibility(View.VISIBLE);

					}
				} catch (Exception e) {
					Log.i("bau-mobil", LOG_TAG + "InputValueFocusChangedListener:" + e.getLocalizedMessage());
				}

			} else {
				if (et.getId() == R.id.InfoTxtEditValue) {
					keyboardOffButton.setVisibility(View.INVISIBLE);
				}

			}

		}
	};

	/**
	 * Scrolling listener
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

	// Wheel changed listener

	OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolling) {
			}
		}
	};

	final View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches on the view ID, so one listener serves cancel, next, notes and
			// keyboard-off; each tap vibrates first.
			int choice = v.getId();
			AppUtils.vibrate2(v.getContext());

			switch (choice) {
			case R.id.MENU_CANCEL_BUTTON:
				confirmExit();
				break;
			case R.id.MENU_NEXT_BUTTON:
				proceedToNext();
				break;
			case R.id.btn_Notizen:
				openTextbausteine();
				break;
			case R.id.btn_keyboardOff:
				// Hides the soft keyboard, then moves focus to the Zugang button so that infoEdit
				// actually loses focus instead of keeping a caret.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(infoEdit.getWindowToken(), 0);
				infoEdit.clearFocus();
				keyboardOffButton.setVisibility(View.INVISIBLE);
				zugangKostenstelleButton.requestFocus();
				break;

			}
		}
	};

	/**
	 * Anzeigen der Erfassungsdaten
	 */

	private void showErfassung() {
		try {

			dateButton.setText(AppUtils.formatMediumDate(new Date(config.timestamp)));

			Building b = AppState.getDatabase().getBuilding(config.currentBlock);
			
			if (b != null && b.getId() > 0) {
				zugangKostenstelleLabel.setText(getResources().getString(R.string.label_Kostenstellezugang) + ": " + b.getDisplayName());
				zugangKostenstelleButton.setText(b.name);
				zugangOrtView.setText(b.city);
			} else {
				zugangKostenstelleLabel.setText(getResources().getString(R.string.label_Kostenstellezugang));
				zugangOrtView.setText("");
				zugangKostenstelleButton.setText(R.string.btn_Bauvorhaben_txt);
			}		
		
			b = AppState.getDatabase().getBuilding(config.currentBauvorhaben);
			if (b != null && b.getId() > 0) {
				abgangKostenstelleLabel.setText(getResources().getString(R.string.label_Kostenstelleabgang) + ": " + b.getDisplayName());
				abgangKostenstelleButton.setText(b.name);
				abgangOrtView.setText(b.city);
			} else {
				abgangKostenstelleLabel.setText(getResources().getString(R.string.label_Kostenstelleabgang));
				abgangOrtView.setText("");
				abgangKostenstelleButton.setText(R.string.btn_Bauvorhaben_txt);
			}

			// setText fires the text watchers, which write the same string back into config.text.
			infoEdit.setText(config.text);

		} catch (Exception e) {
			Log.d("bau-mobil", LOG_TAG + "ShowErfassung:" + e.toString());
		}
	}

	private void proceedToNext() {
		// check
		boolean fail = false;

		// Nothing is saved or started when validation fails; the toast from validateErfassung is
		// the only feedback.
		fail = !validateErfassung();

		if (fail) {
			return;
		}

		activityHelper.save();
		// CLEAR_TOP together with the parcel under "currentActivityData" lets the target screen
		// rebuild the same config, using the key that onCreate reads.
		Intent i = AppUtils.buildScreenIntent(getAppContext(), 643, 0);

		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("currentActivityData", config);

		startActivity(i);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	private boolean validateErfassung() {
		boolean fail = false;

		try {
			// Date.getYear counts from 1900, so this rejects any date up to 2000. For example, an
			// unset timestamp of 0 gives 1970, which is 70 and fails. Because of else-if, only the
			// first failing check shows a toast.
			if (config.getDate().getYear() <= 100) {
				AppUtils.showToast(context, R.string.DialogchoiceDatum);
				fail = true;
			} else if (config.currentBauvorhaben <= 0) {
				AppUtils.showToast(context, R.string.Dialog_NoKostenstelle);
				fail = true;
			}
		} catch (Exception e) {
			Log.d("bau-mobil", LOG_TAG + "check GeraeteTransfer Erfassung:" + e.toString());
		}
		return !fail;
	}

	private void applyWheelDate(final WheelView wheel) {

		try {
			Date d2 = dateAdapter.getEntry(wheel.getCurrentItem()).getStartDate();
			Date d = config.getDate();
			// Only the calendar day is compared, so picking the day that is already set keeps the
			// existing time of day in the timestamp.
			if (d.getYear() != d2.getYear() || d.getMonth() != d2.getMonth() || d.getDate() != d2.getDate()) {
				config.timestamp = d2.getTime();
			}
		} catch (Exception e) {
			Log.e("bau-mobil", LOG_TAG + e.getLocalizedMessage());
		}

		// Runs even when the lookup throws, so the button always reflects config.
		showErfassung();
	}

	private void openTextbausteine() {
		final Intent i = new Intent(context, TextbausteineSearch.class);
		i.putExtra("BAU", true);
		startActivityForResult(i, 9);
	}

	@Override
	public void confirmExit() {
		// For a currentId of 1 or less, which is what a new entry keeps unless onCreate loaded an
		// Order, the user must confirm with Yes before the screen closes. Loaded entries close at
		// once.
		if (config.currentId <= 1) {
			AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						finish();
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					}
				}
			});
		} else {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}


	@Override
	public void onSelect(int caller) {
		// Caller 2 acts like the next button; every other caller is ignored.
		switch (caller) {
		case 2: {
			proceedToNext();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled searches change nothing, and the screen is not redrawn.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 9:
				// Inserts a text block into the note. With text "abc", the cursor at 1 and TXT
				// "x\ny", newlines become spaces and the result is "a x ybc". With the cursor at
				// the end, TXT is appended unchanged after a newline. An empty field simply takes
				// TXT.
				if (infoEdit.getText().length() > 0) {
					int pos = infoEdit.getSelectionStart();
					if (pos != infoEdit.getText().length()) {
						String text = infoEdit.getText().toString();
						String textBst = data.getStringExtra("TXT").replace("\n", " ");
						String text2 = text.substring(0, pos) + " " + textBst + text.substring(pos);
						infoEdit.setText(text2);
					} else {
						infoEdit.setText(infoEdit.getText() + "\n" + data.getStringExtra("TXT"));
					}
				} else {
					infoEdit.setText(data.getStringExtra("TXT"));
				}
				// Puts the cursor at the end so that the next insertion appends.
				infoEdit.setSelection(infoEdit.getText().length(), infoEdit.getText().length());

				break;

			case 2:
				Bundle extras2 = data.getExtras();
				// ID from the search result becomes the Zugang cost center shown by showErfassung.
				Integer i2 = extras2.getInt("ID");
				config.currentBlock = i2;

				AppState.getDatabase().getBuilding(i2);

				break;
			case 3:
				Bundle extras3 = data.getExtras();
				Integer i = extras3.getInt("ID");

				config.currentBauvorhaben = i;

				Building b = AppState.getDatabase().getBuilding(i);
				// Also hands the chosen Abgang building to activityHelper, which later supplies
				// the default cost center in onCreate.
				activityHelper.setCostCenter(b);
				break;



			}
			showErfassung();
		}
	}

	@Override
	public void onBackPressed() {
		AppUtils.vibrate2(getAppContext());
		confirmExit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below, and the views must exist before
		// showErfassung runs inside the try.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geraetetransfer_abgang);

		dateButton = (Button) findViewById(R.id.Button_Transfer_Datum);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GeraeteTransferAbgang.this.showDialog(0);
			}
		});

		zugangKostenstelleButton = (Button) findViewById(R.id.Button_KostenstelleZugang);
		zugangKostenstelleButton.setOnClickListener(kostenstelleClickListener);

		Button btnNotes = (Button) findViewById(R.id.btn_Notizen);
		btnNotes.setOnClickListener(menuClickListener);

		zugangOrtView = (TextView) findViewById(R.id.txtZugangOrt);
		zugangKostenstelleLabel = (TextView) findViewById(R.id.LabelZugangKostenstelle);

		abgangKostenstelleButton = (Button) findViewById(R.id.Button_AbgangKostenstelle);
		abgangKostenstelleButton.setOnClickListener(kostenstelleClickListener);
		abgangOrtView = (TextView) findViewById(R.id.txtAbgangOrt);
		abgangKostenstelleLabel = (TextView) findViewById(R.id.LabelAbgangKostenstelle);

		infoEdit = (EditText) findViewById(R.id.InfoTxtEditValue);


		context = getAppContext();
		try {
			// Created before config because the fallback branch reads its default cost center.
			activityHelper = new ActivityHelper(AppState.getSettings().getEmployeeId(), 8);
			// Saved state takes priority. A fresh start prefers a passed config parcel, then an
			// Order with ID above 0, whose items, date, cost centers, text and order ID are copied
			// in, and otherwise starts empty with the default cost center.
			if (savedInstanceState == null) {
				config = new ActivitySavedConfiguration();
				if (getIntent().hasExtra("currentActivityData")) {
					config = (ActivitySavedConfiguration) getIntent().getExtras().getParcelable("currentActivityData");
				} else {
					if (getIntent().hasExtra("ID") && getIntent().getExtras().getInt("ID", 0) > 0) {
						int id = getIntent().getIntExtra("ID", 0);
						Order o = new Order(id);
						config.ids = o.getItems().collectIds();
						config.timestamp = o.getDate().getTime();
						config.currentBauvorhaben = o.getCostCenter().getId();
						config.currentBlock = o.getBlock().getId();
						config.text = o.getText();
						config.currentId = o.getOrderId();
					} else {
						config.currentBauvorhaben = activityHelper.getCostCenter().getId();
					}
				}
			} else {
				if (savedInstanceState.containsKey("currentActivityData")) {
					config = (ActivitySavedConfiguration) savedInstanceState.getParcelable("currentActivityData");
				}
			}

			showErfassung();

		} catch (Exception e) {
			Log.e("bau-mobil", LOG_TAG + " OnCreate:" + e.getMessage());
		}
		
		TextView tv = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
		tv.setOnClickListener(menuClickListener);
		nextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		nextButton.setOnClickListener(menuClickListener);

		infoEdit.setOnFocusChangeListener(focusChangeListener);
		// At 860 pixels or more the note gets at least 3 lines, from 800 to 859 it gets 2, and
		// below 800 the layout's own minimum applies.
		if (AppState.screenHeight >= 800) {
			if (AppState.screenHeight >= 860) {
				infoEdit.setMinLines(3);
			} else {
				infoEdit.setMinLines(2);
			}
		}

		// Keeps config.text equal to the field on every edit, so save and rotation see typed text
		// without reading the view.
		infoEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				config.text = s.toString();
			}
		});
		keyboardOffButton = (Button) findViewById(R.id.btn_keyboardOff);
		// Starts hidden; focusChangeListener shows it only while the note has focus.
		keyboardOffButton.setVisibility(View.INVISIBLE);
		keyboardOffButton.setOnClickListener(menuClickListener);

		infoEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				config.text = s.toString();
			}
		});
	}

	@Override
	/**
	 * Create date wheel dialog
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0: {
			final Dialog d = new Dialog(this, R.style.BaumobilTranslucent);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout base = new LinearLayout(this);
			base.setOrientation(LinearLayout.VERTICAL);
			base.setGravity(Gravity.CENTER);
			LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(base);
			base.setBackgroundResource(R.drawable.transparent40);
			View v = inflater.inflate(R.layout.datechoice_dialog, null);
			base.addView(v);

			d.setContentView(base);

			dateWheel = (WheelView) v.findViewById(R.id.wheel_Datum);
			dateWheel.setLongClickable(true);
			dateAdapter = new WheelDateAdapter2(12, getAppContext());

			d.setContentView(base);

			dateWheel.setViewAdapter(dateAdapter);
			dateWheel.addScrollingListener(wheelScrollListener);
			dateWheel.addChangingListener(wheelChangeListener);

			Button ok = (Button) v.findViewById(R.id.Button_OK);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					applyWheelDate(dateWheel);
				}
			});

			dateWheel.addClickingListener(new WheelClickListener() {
				@Override
				public void onItemClicked(WheelView wheel, int itemIndex) {
					d.dismiss();
					applyWheelDate(wheel);
				}
			});

			Button cancel = (Button) v.findViewById(R.id.Button_Abbruch);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});
			dialog = d;
			break;
		}
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event triggers the exit check, so holding the key does not stack
		// dialogs; the menu key is swallowed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			confirmExit();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 0:
			dateWheel.setCurrentItem(dateAdapter.findPosition(config.getDate()));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Stored under the key that onCreate checks first, so rotation restores config instead of
		// reloading the Order.
		bundle.putParcelable("currentActivityData", config);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
