/*
 * Lets a user register a device movement, either as an arrival or departure report or, when the
 * launching intent carries a FREIMELDUNG extra, as a release report with its own release date and
 * note text. onCreate picks the layout, wires the buttons, and builds the report through
 * loadMeldung. Device and project are picked in separate search screens whose results come back
 * through onActivityResult, and the date is picked in a wheel dialog. Each of these paths updates
 * the shared meldung field and then calls refreshViews. continueToNext validates the report, then
 * either hands it to a follow-up screen through AppState.currentMeldung or saves it directly and
 * returns to the start screen.
 */
package de.bravonor.geraeteerfassung;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.TextbausteineSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.WheelDateAdapter2;

import java.util.ArrayList;
import java.util.Date;

import kankan.wheel.widget.WheelView;

import app.model.ActivityHelper;
import app.model.BaseActivity;
import app.model.LayoutHelper;

import app.model2.GeraeteMeldung;
import app.model2.Building;
import app.model2.TimesheetRecord;

import app.data.DeviceReportSaver;

import state.AppState;

public class Geraetezugang extends BaseActivity {
	private static final String LOG_PREFIX = AppUtils.class.getSimpleName()
			+ ",";

	/**
	 * Application context, used for toasts, screen intents and the layout inflater. It is assigned
	 * first thing in onCreate, before any listener can run.
	 */
	private Context appContext;
	private Button deviceButton = null;
	private Button startDateButton;
	/**
	 * Set once in onCreate from the FREIMELDUNG extra and never changed afterwards. It decides the
	 * layout, which date field the wheel writes to, the validation rules and the save path.
	 */
	private boolean isFreimeldung = false;
	private Button projectButton;
	private TextView locationView;
	private TextView deviceIdView;
	private TextView nextButton = null;
	/**
	 * True between scroll start and scroll end on the date wheel, so a change listener can tell
	 * finished changes from in-flight ones.
	 */
	private boolean wheelScrolling = false;
	private WheelView dateWheel = null;
	private WheelDateAdapter2 dateAdapter = null;
	private TextView locationLabelView;
	private TextView costCenterView;
	/**
	 * Only found in the release layout; it stays null in the arrival layout, which is why
	 * saveMeldung checks it before reading the note text.
	 */
	private EditText infoEditText;
	/**
	 * Only found in the arrival layout; it stays null in release mode, which is why refreshViews
	 * checks it before use.
	 */
	private CheckBox abgangCheckBox = null;
	/**
	 * The report being edited. Every listener, the validation and the save read or change this one
	 * object, and saveMeldung may replace it with a stored record.
	 */
	private GeraeteMeldung meldung = null;
	private Button keyboardOffButton = null;

	// ---------------------------------------------------------------------------------------------------------------------
	// Bearbeiten der Scrolleingabe der Datumsgrenzen
	// ---------------------------------------------------------------------------------------------------------------------
	WheelScrollListener scrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolling = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolling = false;

		}
	};
	OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolling) {

			}
		}
	};

	// ---------------------------------------------------------------------------------------------------------------------
	// Bearbeiten der Gr0ssen
	// ---------------------------------------------------------------------------------------------------------------------
	final OnClickListener deviceClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens the device picker. Its answer arrives in onActivityResult under request code
			// 3, where the device ID is read from the "ID" extra.
			Intent intent = new Intent(view.getContext(),
					Editselected_Geraete.class);
			intent.putIntegerArrayListExtra("SELECTEDGERAET",
					(ArrayList<Integer>) null);
			// Arrival reports limit the picker to the day's devices; release reports may choose
			// from all devices.
			if (isFreimeldung == false) {
				intent.putExtra("TAGESGERAETEONLY", true);
			}
			startActivityForResult(intent, 3);
		}
	};

	final OnClickListener projectClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(view.getContext(),
					BauvorhabenSearch.class);
			// Request code 2 routes the chosen project back to the project branch of
			// onActivityResult.
			startActivityForResult(intent, 2);
		}
	};

	final OnClickListener menuClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int menuId = view.getId();
			AppUtils.vibrate2(view.getContext());
			switch (menuId) {
			// The keyboard-off button exists only in the release layout, so this case can only
			// fire there. Clearing focus also triggers the focus listener set in onCreate, which
			// hides the button.
			case R.id.keyboardOff:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(infoEditText.getWindowToken(), 0);
				infoEditText.clearFocus();
				keyboardOffButton.setVisibility(View.INVISIBLE);

				break;

			case R.id.MENU_NEXT_BUTTON:
				continueToNext();
				break;
			case R.id.MENU_CANCEL_BUTTON:
				confirmExit();
				break;
			}
		}
	};

	// ---------------------------------------------------------------------------------------------------------------------
	// Laden der Daten
	// ---------------------------------------------------------------------------------------------------------------------
	private void loadMeldung() {
		// A report already published in AppState is taken over for its start date and project
		// only. Everything else starts fresh.
		if (AppState.currentMeldung != null) {
			meldung = new GeraeteMeldung(AppState.currentMeldung.startDate);
			meldung.setBauvorhabenId(AppState.currentMeldung.getBauvorhabenId());
		} else {
			// Neue Meldung
			meldung = new GeraeteMeldung(new Date());
			// A new report defaults to the employee's current cost center, but only when that cost
			// center is of kind "BA". For other kinds, the project stays unset and validation will
			// demand one.
			ActivityHelper format = new ActivityHelper(AppState.getSettings().getEmployeeId());
			format.load();
			if (format.getCostCenter().kind.equalsIgnoreCase("BA")) {
				meldung.setBauvorhabenId(format.getCostCenter().getId());
			}
			// An "ID" extra of -999 opens the screen with the departure flag preset, so the
			// checkbox starts checked once refreshViews runs.
			Integer geraetID = Integer.valueOf(this.getIntent().getExtras()
					.getInt("ID"));
			if (geraetID.intValue() == -999)
				meldung.abgang = true;
		}
		refreshViews();
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// Weiter gehts zu nächsten schritt ...
	// ---------------------------------------------------------------------------------------------------------------------
	private void continueToNext() {
		// Nothing happens unless every check passes; validateMeldung has already shown the toast
		// for the first failure.
		if (validateMeldung()) {

			// The follow-up screen reads the report from this shared state rather than from the
			// intent extras.
			AppState.currentMeldung = meldung;

			Intent intent = AppUtils.buildScreenIntent(appContext, 620,
					meldung.id);
			// Departure reports always go to the follow-up screen. A positive mode is shifted by
			// two, for example mode 1 is sent as MODUS 3, and any other mode is sent as 0.
			if (meldung.isAbgangMeldung()) {
				if (meldung.getModus() > 0)
					intent.putExtra("MODUS", meldung.getModus() + 2);
				else
					intent.putExtra("MODUS", 0);

			} else if (isFreimeldung == false && meldung.getModus() > 0
					&& meldung.getModus() < 100) {
				if (intent != null)
					intent.putExtra("MODUS", meldung.getModus());
			} else {
				// On a successful save the user returns to the start screen and this screen does
				// not advance. On failure a toast is shown and the user stays here.
				if (saveMeldung()) {
					goToStart();
					return;
				}
				AppUtils.showToast(appContext, R.string.NoDataSaved);
				return;
			}

			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so the user sees only one toast.
	 * The order is date, device, project, then the rules for the current mode.
	 */
	private boolean validateMeldung() {
		if (meldung.startDate == null) {
			AppUtils.showToast(appContext, R.string.validating_Datum);
			return false;
		}

		if (meldung.getGeraetId() <= 0) {
			AppUtils.showToast(appContext, R.string.validating_Geraet);
			return false;
		}

		if (meldung.getBauvorhabenId() <= 0) {
			AppUtils.showToast(appContext, R.string.validating_Baustelle);
			return false;
		}

		// For arrival reports, any existing report for this device and employee blocks a new one,
		// and archived projects are refused.
		if (isFreimeldung == false) {
			int debitId = AppState.getDatabase().findGeraeteMeldungId(
					meldung.getGeraetId(), AppState.getSettings().getEmployeeId());
			if (debitId > 0) {
				AppUtils.showToast(appContext,
						R.string.validating_GeraeteMeldungeinbuchen);
				return false;
			}
			Building vorhaben = AppState.getDatabase().getBuilding(meldung.getBauvorhabenId());
			if (vorhaben.archived == true) {
				AppUtils.showToast(appContext,
						R.string.validatingArgeBauvorhaben);
				return false;
			}
		} else {
			// Hier auf ein Freimeldung prüfen
			int debitId = AppState.getDatabase().findGeraeteMeldungId(
					meldung.getGeraetId(), AppState.getSettings().getEmployeeId());
			if (debitId > 0) {
				// Es gibt schonmal eine Meldung mal schauen ob es diese
				// Freimeldung ist.
				GeraeteMeldung freimeldung=	AppState.getDatabase().getGeraeteMeldung(
							debitId);
				if (freimeldung.getBauvorhabenId()!=meldung.getBauvorhabenId())
				{
					AppUtils.showToast(appContext,
							R.string.validating_GeraeteMeldungeinbuchen);
					
					return false;
				}
			}
			// A release report also needs a release date. onCreate sets it to the current time,
			// and the wheel can change it.
			if (meldung.getFreimeldungsDatum() == null) {
				AppUtils.showToast(appContext,
						R.string.validating_GeraeteMeldungeinbuchen);

				return false;
			}

		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// Lable fuer den Weiterbutten
	// ---------------------------------------------------------------------------------------------------------------------
	private void updateNextButtonLabel() {
		// Looks the button up again instead of using the field, and only changes the label in
		// arrival mode; release mode keeps the layout's label.
		TextView nextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		if (isFreimeldung == false) {
			// The mode is compared as a boxed value, so a null mode must return here before the
			// comparisons below unbox it.
			if (meldung.getModus() == null)
				return;
			// The label follows continueToNext: "next" when a follow-up screen will open (a
			// positive mode or a departure report), otherwise "save" because the report is saved
			// directly.
			if (meldung.getModus() > 0 || meldung.abgang == true) {
				nextButton.setText(R.string.btn_weiter);
			} else {
				if (meldung.getModus() == 0 && meldung.abgang == true)
					nextButton.setText(R.string.btn_weiter);
				else
					nextButton.setText(R.string.btn_speichern);

			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// Uebernehme das Datum aus der Wheel
	// ---------------------------------------------------------------------------------------------------------------------
	private void updateDateFromWheel(WheelView wheel) {
		try {
			// The adapter maps the wheel's current position to a timesheet entry. Only entries
			// with ID 0 change the report; selecting any other entry leaves the dates as they
			// were.
			TimesheetRecord entry = dateAdapter.getEntry(wheel.getCurrentItem());

			if (entry.getId() == 0) {
				// In arrival mode the wheel sets the report's start date; in release mode it sets
				// the release date instead.
				if (isFreimeldung == false)
					meldung.startDate = entry.getStartDate();
				else {
					meldung.setFreimeldungsDatum(entry.getStartDate());

				}

			}

		} catch (Exception e) {
			// Any failure while reading the entry is only logged, so the dialog closes with the
			// previous date kept.
			Log.e("bau-mobil", LOG_PREFIX + e.getLocalizedMessage());

		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// saveMeldung()
	// Speichere GeraeteMeldung
	// ---------------------------------------------------------------------------------------------------------------------
	private boolean saveMeldung() {
		DeviceReportSaver saver;
		try {
			saver = new DeviceReportSaver();
			// Looks up any stored report for the same device and employee. The result only matters
			// in release mode.
			int meldungId = AppState.getDatabase().findGeraeteMeldungId(
					meldung.getGeraetId(), AppState.getSettings().getEmployeeId());
			if (isFreimeldung) {
				// es handelt sich um eine Freimeldung
				Date datum = meldung.getFreimeldungsDatum();
				

				// When a stored report exists, it becomes the object that is saved. Only the
				// chosen release date and a new record date are carried over from the edited
				// report.
				if (meldungId > 0) {
					// Vorhandene Freimeldung gefunden
					meldung = AppState.getDatabase().getGeraeteMeldung(meldungId);
					meldung.setFreimeldungsDatum(datum);
					meldung.recordDate = new Date();
				} else {

					// A new release report gets status 4 before it is saved.
					meldung.status = 4;
				}
				// The note text is copied only in release mode, since the text field exists only
				// in that layout.
				if (infoEditText != null)
					meldung.information = infoEditText.getText().toString();
			}
			// Success is judged by the report's ID being positive after this call. If the call
			// throws, the result is false and the exception is only logged.
			saver.saveDeviceReport(meldung, 0);
			if (meldung.id > 0)
				return true;
		} catch (Exception e) {
			Log.e("bau-mobil", LOG_PREFIX + " " + e.getLocalizedMessage());
			return false;
		}

		return false;

	}

	// ---------------------------------------------------------------------------------------------------------------------
	// goToStart()
	// wechslet zu start
	// ---------------------------------------------------------------------------------------------------------------------
	private void goToStart() {
		// Clearing the top of the stack on the way back to the start screen drops this screen, and
		// the screens opened from it, from the back stack.
		Intent intent = AppUtils.buildScreenIntent(appContext, 400, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.grow_fade_in_center, R.anim.fade_out);

	}

	// ---------------------------------------------------------------------------------------------------------------------
	// Anzeige aktualisieren
	// ---------------------------------------------------------------------------------------------------------------------
	private void refreshViews() {
		try {
			// The date button shows the start date in arrival mode and the release date in release
			// mode, matching where updateDateFromWheel writes.
			if (isFreimeldung == false)
				startDateButton.setText(meldung.getDatumText());
			else
				startDateButton.setText(meldung.getFreimeldungsDatumText());

			deviceButton.setText(meldung.getGeraetText());
			projectButton.setText(meldung.getBauvorhabenText());
			// The location label is hidden when the location text is empty, so no label appears
			// without a value next to it.
			if (meldung.getOrt().equals("") == true)
				locationLabelView.setVisibility(View.INVISIBLE);
			else
				locationLabelView.setVisibility(View.VISIBLE);
			locationView.setText(meldung.getOrt());
			deviceIdView.setText(meldung.getGeraeteNummer());
			costCenterView.setText(meldung.getKostenstelle());
			if (abgangCheckBox != null)
				abgangCheckBox.setChecked(meldung.abgang);
			updateNextButtonLabel();

		} catch (Exception e) {
			// An exception here stops the update partway, leaving the remaining views with their
			// old text.
			Log.e("bau-mobil", LOG_PREFIX + " showgeraeteMeldung:"
					+ e.toString());
		}
	}

	public void confirmExit() {
		final Geraetezugang self = this;

		// The exit is confirmed first. Only the positive button leaves; it opens the start screen
		// with CLEAR_TOP and finishes this activity, while the negative button just closes the
		// dialog.
		AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd,
				AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						// OK
						if (id == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = AppUtils.buildScreenIntent(self,
									400, 0);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.fade_in,
									R.anim.shrink_fade_out_center);
						}
					}
				});
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// onActivityResult()
	// Zuweisenen der Geräte , BDe etc. Von einem anderen Panel
	// ---------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentdata) {
		super.onActivityResult(requestCode, resultCode, intentdata);
		// Canceled results are ignored, so the report and views stay unchanged when a picker is
		// backed out of.
		if (resultCode == Activity.RESULT_OK) {
			Integer value;
			switch (requestCode) {
			case 2:
				value = intentdata.getExtras().getInt("ID");
				Building vorhaben = AppState.getDatabase().getBuilding(value);
				// A project that is not archived is accepted in either mode. An archived one only
				// triggers a warning and leaves the previous project in place, so the last branch
				// can only run for non-archived projects.
				if (isFreimeldung == false && vorhaben.archived == false)
					meldung.setBauvorhabenId(value);
				else if (vorhaben.archived == true)
					AppUtils.showToast(appContext, R.string.ArgeWarning);
				else {
					meldung.setBauvorhabenId(value);
				}
				break;
			case 3:
				value = intentdata.getExtras().getInt("ID");

				int debitId = AppState.getDatabase().findGeraeteMeldungId(value,
						AppState.getSettings().getEmployeeId());
				// In arrival mode an existing report only produces a warning, and the device is
				// still set; validateMeldung rejects it later. In release mode the project of the
				// existing report is copied over, which keeps the project check in validateMeldung
				// satisfied.
				if (debitId > 0) {
					if (isFreimeldung == false)
						AppUtils.showToast(appContext,
								R.string.validating_GeraeteMeldungeinbuchen);
					else {
						GeraeteMeldung freimeldung = AppState.getDatabase()
								.getGeraeteMeldung(debitId);
						if (freimeldung != null) {
							this.meldung.setBauvorhabenId(freimeldung.getBauvorhabenId());
						}
					}
				}

				meldung.setGeraetId(value);
				updateNextButtonLabel();
				break;
			case 22:
				// A chosen text block is added to the note. With the cursor at the end it goes on
				// a new line. Otherwise it is inserted at the cursor with its line breaks turned
				// into spaces; for example, "abc" with the cursor at 1 and block "x\ny" becomes "a
				// x ybc". An empty field just takes the block as it is.
				if (infoEditText.getText().length() > 0) {
					// Hier Einfügen
					int posStart = infoEditText.getSelectionStart();
					if (posStart == infoEditText.getText().length()) {
						infoEditText.setText(infoEditText.getText() + "\n"
								+ intentdata.getStringExtra("TXT"));
					} else {
						String InTxt = infoEditText.getText().toString();
						String newTxt = intentdata.getStringExtra("TXT");
						newTxt = newTxt.replace("\n", " ");
						infoEditText.setText(InTxt.substring(0, posStart)
								+ " " + newTxt + InTxt.substring(posStart));
					}

				} else {
					infoEditText.setText(intentdata.getStringExtra("TXT"));
				}
				// The cursor is moved to the end after every change, so the next insertion appends
				// by default.
				infoEditText.setSelection(infoEditText.getText().length(),
						infoEditText.getText().length());
				break;
			}

			// Runs after every successful result, including the text-block case, so all views
			// reflect the updated report.
			refreshViews();
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// onCreate()
	// ---------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any report left in shared state from an earlier screen is cleared before loading, so
		// loadMeldung builds a new report.
		AppState.currentMeldung = null;
		appContext = getApplicationContext();
		final Geraetezugang self = this;

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();

		// ---------------------------------------------------------------------------------------------------------------------
		// Hier die Freimeldungen
		// ---------------------------------------------------------------------------------------------------------------------
		if (bundle.containsKey("FREIMELDUNG")) {
			setContentView(R.layout.geraeterfassung_freimeldung);
			TextView titletxt = (TextView) findViewById(R.id.label_geraetezugang_title);
			titletxt.setText(R.string.menu_freimeldung_detail);

			TextView freidatumtxt = (TextView) findViewById(R.id.TxtDatum);
			freidatumtxt.setText(R.string.label_FreiMeldungsDatum);

			this.isFreimeldung = true;
			infoEditText = (EditText) findViewById(R.id.edit_ZusatzInfotxt);

			// The Done action hides the keyboard and consumes the event. If hiding fails, it
			// returns false so the default handling still runs.
			infoEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			infoEditText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								try {
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											v.getWindowToken(), 0); // hide tastatur
									keyboardOffButton
											.setVisibility(View.GONE);
									return true;
								} catch (Exception es) {
									return false;
								}
							}
							return false;
						}
					});
			infoEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// While the note has focus, the keyboard-off button is shown and the
							// cursor moves to the end of the text; losing focus hides the button
							// again.
							try {
								if (hasFocus)
								{
									keyboardOffButton
											.setVisibility(View.VISIBLE);
									infoEditText.setSelection(
											infoEditText.getText().length(),
											infoEditText.getText().length());
								} else {
									keyboardOffButton.setVisibility(View.GONE);
								}
							} catch (Exception e) {

							}
						}
					});

			// The button is hidden until the note field gains focus.
			keyboardOffButton = (Button) findViewById(R.id.keyboardOff);
			keyboardOffButton.setOnClickListener(menuClickListener);
			keyboardOffButton.setVisibility(View.GONE);

			infoEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}
			});
			TextView txtMenuVorlage = (TextView) findViewById(R.id.MENU_VORLAGE_BUTTON);
			txtMenuVorlage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AppUtils.vibrate2(arg0.getContext());
					Intent intent = new Intent(arg0.getContext(),
							TextbausteineSearch.class);

					// Request code 22 routes the chosen text block to the insertion branch in
					// onActivityResult.
					self.startActivityForResult(intent, 22);

				}
			});

			TextView txtMenudelteTxt = (TextView) findViewById(R.id.MENU_DELETE_BUTTON);
			txtMenudelteTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					AppUtils.showResourceDialog(arg0.getContext(),
							R.string.Dialog_deleteInfoText,
							AppUtils.DialogButtons.YESNO,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									
									// OK
									if (id == DialogInterface.BUTTON_POSITIVE) {
										// The note is cleared only on the positive answer; the
										// dialog is closed either way.
										infoEditText.setText("");
									}
									dialog.dismiss();
								}
							});

				}
			});

		}

		else {
			// ---------------------------------------------------------------------------------------------------------------------
			// Hier die Zugangsmeldungen
			// ---------------------------------------------------------------------------------------------------------------------
			setContentView(R.layout.geraeterfassung_zugangsmeldung);

			abgangCheckBox = (CheckBox) findViewById(R.id.AbgangsMeldungCheckBox);
			abgangCheckBox
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Toggling the checkbox changes the departure flag directly and
							// relabels the next button, because departure reports always continue
							// to a follow-up screen.
							meldung.setAbgang(isChecked);
							updateNextButtonLabel();
						}
					});

		}

		startDateButton = (Button) findViewById(R.id.Button_Start_Datum);

		startDateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Dialog ID 0 is built by onCreateDialog; the activity's managed-dialog mechanism
				// caches it and reuses it on later calls.
				showDialog(0);
			}
		});

		projectButton = (Button) findViewById(R.id.Button_Voreinstellungen_Bauvorhaben);
		projectButton.setOnClickListener(projectClickListener);
		costCenterView = (TextView) findViewById(R.id.txtKostenstelle);
		locationView = (TextView) findViewById(R.id.txtOrt);
		deviceIdView = (TextView) findViewById(R.id.txtGeraeteID);
		locationLabelView = (TextView) findViewById(R.id.labelOrt);
		deviceButton = (Button) findViewById(R.id.Button_Geraet);
		deviceButton.setOnClickListener(deviceClickListener);

		TextView item = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
		item.setOnClickListener(menuClickListener);

		nextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
		nextButton.setOnClickListener(menuClickListener);

		// Laden der Daten
		loadMeldung();

		// Release reports start with the current time as their release date, which also satisfies
		// the release-date check unless the wheel clears it.
		if (bundle.containsKey("FREIMELDUNG")) {
			meldung.setFreimeldungsDatum(new Date());
		}

	}

	// ---------------------------------------------------------------------------------------------------------------------
	// onCreateDialog()
	// Ondemand Anlegen des Popups zum Auswaehlen des Datums
	// ---------------------------------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			final Dialog dialog;
			// Content View erstellen
			java.util.Calendar maxDate = java.util.Calendar.getInstance();
			maxDate.setTime(new Date());
			maxDate.set(maxDate.get(java.util.Calendar.YEAR),
					maxDate.get(java.util.Calendar.MONTH),
					maxDate.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
			dialog = new Dialog(Geraetezugang.this,
					android.R.style.Theme_Translucent_NoTitleBar);
			LayoutInflater temp_li = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout datelayout = new LinearLayout(Geraetezugang.this);
			datelayout.setOrientation(LinearLayout.VERTICAL);
			datelayout.setGravity(Gravity.CENTER);
			LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(datelayout);
			datelayout.setBackgroundResource(R.drawable.transparent40);

			View layout = temp_li.inflate(R.layout.datechoice_dialog, null);
			datelayout.addView(layout);

			dialog.setContentView(datelayout);

			// Verbinden der Adapter mit den Wheels
			// Das Datum Wheel
			dateWheel = (WheelView) layout.findViewById(R.id.wheel_Datum);
			dateWheel.setLongClickable(true);
			if (isFreimeldung) {
				// The adapter argument differs between release and arrival mode; the wheel is
				// otherwise set up the same way.
				dateAdapter = new WheelDateAdapter2(10, appContext);
			} else {
				dateAdapter = new WheelDateAdapter2(11, appContext);
			}
			// Setzen das Adapters
			dialog.setContentView(datelayout);
			dateWheel.setViewAdapter(dateAdapter);
			int smaxdate = dateAdapter.findPosition(maxDate.getTime());

			dateWheel.setCurrentItem(smaxdate);

			dateWheel.addScrollingListener(scrollListener);
			dateWheel.addChangingListener(wheelChangedListener);

			Button okButton = (Button) layout.findViewById(R.id.Button_OK);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// The OK button and a tap on a wheel item both commit the date: they close the
					// dialog, read the wheel's current item and refresh the views. Abbruch only
					// closes the dialog.
					Geraetezugang.this.updateDateFromWheel(dateWheel);
					Geraetezugang.this.refreshViews();
				}
			});

			dateWheel.addClickingListener(new WheelClickListener() {
				@Override
				public void onItemClicked(WheelView wheel, int itemIndex) {
					dialog.dismiss();
					Geraetezugang.this.updateDateFromWheel(wheel);
					Geraetezugang.this.refreshViews();
				}
			});

			Button closeButton = (Button) layout
					.findViewById(R.id.Button_Abbruch);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			return dialog;
		default:
			// Only dialog ID 0 is handled; any other ID gets no dialog.
			return null;
		}
	}
}
